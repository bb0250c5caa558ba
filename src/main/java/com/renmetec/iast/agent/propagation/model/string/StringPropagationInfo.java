/*
 * Holds a String copy; since strings are immutable, appends replace the copy with a new
 * concatenated String.
 */
package com.renmetec.iast.agent.propagation.model.string;

import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;

public class StringPropagationInfo extends PropagationInfo{

    public StringPropagationInfo(String sourceString) {
        super(sourceString);
    }

    /**
     * Requires other to have taint info; its whole taint history, from index 0 to its length, is
     * copied with a null origin.
     */
    public StringPropagationInfo(StringPropagationInfo other, String newSource) {
        this(newSource);

        TaintInfo taintInfo = new TaintInfo(other.getTaintInfo().getTaintHistoryLength());
        taintInfo.copy(0, other.getTaintInfo(), 0, other.getTaintInfo().getTaintHistoryLength(), null);

        setTaintInfo(taintInfo);
    }

    @Override
    public int currentCopyIndexOf(CharSequence charSequence) {
        return ((String)currentCopy).indexOf(charSequence.toString());
    }

    public void currentCopyAppend(CharSequence insertion) {
        // For example, a copy "ab" with insertion "cd" becomes "abcd"; a null insertion appends
        // the text "null".
        setCurrentCopy(insertion);
    }

    public void setCurrentCopy(CharSequence insertion) {
        currentCopy = currentCopy.toString() + insertion;
    }


}
