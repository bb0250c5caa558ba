/*
 * Serves as the base for the propagation helpers: the constructor captures the calling thread's
 * trace context once and stores the tracker handed in by the subclass, so an instance keeps using
 * the context of the thread that built it.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.trackers.ThreadAbstractTracker;

public abstract class AbstractDataPropagation {
    
    private TraceContext context;
    public ThreadAbstractTracker tracker;

    protected AbstractDataPropagation(ThreadAbstractTracker tracker){
        this.context = TraceContextFactory.getFactory().getContext();
        this.tracker = tracker;
    }
    public TraceContext getContext() {
        return context;
    }
    public ThreadAbstractTracker getTracker() {
        
        return tracker ;
    }
}
