/*
 * Keeps a separate StringBuffer copy and applies each mirrored edit to it through the matching
 * StringBuffer method.
 */
package com.renmetec.iast.agent.propagation.model.builder;

public class StringBufferPropagationInfo extends BuilderPropagationInfo {

    /**
     * Copies the source contents, so later edits to the source reach this copy only when mirrored.
     */
    public StringBufferPropagationInfo(StringBuffer sourceStringBuffer) {
        super(new StringBuffer(sourceStringBuffer));
    }

    @Override
    public int currentCopyIndexOf(CharSequence charSequence) {
        // Returns -1 when absent and 0 for an empty search string.
        return getCopy().indexOf(charSequence.toString());
    }

    @Override
    public void currentCopyAppend(CharSequence additional) {
        getCopy().append(additional);
    }

    @Override
    public void currentCopyReplace(int start, int end, CharSequence replacement) {
        // end is exclusive and is clamped to the copy's length by StringBuffer.replace.
        getCopy().replace(start,end,replacement.toString());
    }

    @Override
    public void currentCopyReverse() {
        getCopy().reverse();
    }

    @Override
    public void currentCopySetLength(int newLength) {
        getCopy().setLength(newLength);
    }

    private StringBuffer getCopy() {
        return (StringBuffer)currentCopy;
    }

}
