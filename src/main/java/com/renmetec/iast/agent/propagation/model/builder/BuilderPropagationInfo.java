/*
 * Adds mutating operations on the copy, so a tracked builder's copy can follow the same append,
 * replace, reverse and setLength edits.
 */
package com.renmetec.iast.agent.propagation.model.builder;

import com.renmetec.iast.agent.propagation.model.PropagationInfo;

public abstract class BuilderPropagationInfo extends PropagationInfo {
    public BuilderPropagationInfo(CharSequence currentCopy) {
        super(currentCopy);
    }

    public abstract void currentCopyAppend(CharSequence additional);
    public abstract void currentCopyReplace(int start, int end, CharSequence replacement);
    public abstract void currentCopyReverse();
    public abstract void currentCopySetLength(int newLength);


}
