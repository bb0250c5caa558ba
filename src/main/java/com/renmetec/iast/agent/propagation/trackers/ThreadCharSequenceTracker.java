package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;

/**
 * Implementation of taint tracking for char sequence objects such as: Segment, String, StringBuffer, StringBuilder, CharBuffer
 *
 */
public abstract  class ThreadCharSequenceTracker extends ThreadAbstractTracker {

    protected  ThreadCharSequenceTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    /**
     * Length comes from toString(), which is the current content in chars for every CharSequence
     * type handled here.
     */
    @Override
    protected int getLength(Object source) {
        return source.toString().length();
    }

}
