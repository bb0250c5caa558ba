/*
 * Immutable record of one sink event for a backend service call: the join point and its enclosing
 * static part, whether taint is required, the value, a return object hash, and its creation time.
 */
package com.renmetec.iast.agent.utils;

import com.cx.repack.aspectj.lang.JoinPoint;

public class BackendServiceSinkEvent {
    private JoinPoint joinPoint;
    private JoinPoint.StaticPart enclosingStaticPart;
    private boolean taintRequired;
    private String value;
    private long date;
    private String returnObjectHash;

    public BackendServiceSinkEvent(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, boolean taintRequired, String value, String returnObjectHash) {
        this.joinPoint = joinPoint;
        this.enclosingStaticPart = enclosingStaticPart;
        this.taintRequired = taintRequired;
        this.value = value;
        // Creation time in epoch milliseconds, taken in the constructor rather than passed in.
        this.date = System.currentTimeMillis();
        this.returnObjectHash = returnObjectHash;
    }

    public JoinPoint getJoinPoint() {
        return joinPoint;
    }

    public JoinPoint.StaticPart getEnclosingStaticPart() {
        return enclosingStaticPart;
    }

    public boolean isTaintRequired() {
        return taintRequired;
    }

    public String getValue() {
        return value;
    }

    public long getDate() {
        return date;
    }
    public String getReturnObjectHash() {
        return returnObjectHash;
    }
}
