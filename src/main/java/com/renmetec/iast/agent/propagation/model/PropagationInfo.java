/*
 * Base holder pairing a copy of a character sequence with its TaintInfo; subclasses choose the
 * copy's concrete type and how to search it.
 */
package com.renmetec.iast.agent.propagation.model;

import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;

public abstract class PropagationInfo {
    /**
     * Stays null until setTaintInfo is called.
     */
    public TaintInfo taintInfo = null;
    public CharSequence currentCopy;

    protected PropagationInfo(CharSequence currentCopy) {
        this.currentCopy = currentCopy;
    }

    public TaintInfo getTaintInfo() {
        return taintInfo;
    }

    public void setTaintInfo(TaintInfo taintInfo) {
        this.taintInfo = taintInfo;
    }

    public CharSequence getCurrentCopy() {
        return currentCopy;
    }

    public abstract int currentCopyIndexOf(CharSequence charSequence);

}
