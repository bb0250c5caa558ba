package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;

/**
 * Implementation of taint tracking for StringBuffer object
 *
 */
public class ThreadStringBufferTracker extends ThreadBuilderTracker {


    /**
     * All tracking comes from ThreadBuilderTracker; only the constructor is defined here.
     */
    public ThreadStringBufferTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

}
