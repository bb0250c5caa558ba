package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;

/**
 * Implementation of taint tracking for StringBuilder object
 *
 */
public class ThreadStringBuilderTracker extends ThreadBuilderTracker {


    /**
     * All tracking comes from ThreadBuilderTracker; only the constructor is defined here.
     */
    public ThreadStringBuilderTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

}
