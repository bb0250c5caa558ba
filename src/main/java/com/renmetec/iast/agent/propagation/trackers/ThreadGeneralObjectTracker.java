/*
 * Tracks taint for objects that are not character data by treating each one as a single position,
 * so its taint covers the whole object.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;

/**
 * Implementation of taint tracking for general objects
 *
 */
public class ThreadGeneralObjectTracker extends ThreadAbstractTracker {


    public ThreadGeneralObjectTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    @Override
    protected int getLength(Object source) {
        return 1;
    }
}
