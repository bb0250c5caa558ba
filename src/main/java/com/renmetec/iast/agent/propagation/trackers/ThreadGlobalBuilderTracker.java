/*
 * Tracks builders shared across threads by registering results both in the current trace context
 * and in the factory-wide cache for the application.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;

/**
 * Implementation of taint tracking for a builder object that was created in a separated thread.
 *
 */
public class ThreadGlobalBuilderTracker extends ThreadBuilderTracker {


    public ThreadGlobalBuilderTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    @Override
    protected void updatePropagatedObjectsIfTainted(Object result, PropagationInfo resultPropagationInfo) {
        super.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        // Runs after the per-thread registration and is keyed by the current context's application
        // id.
        TraceContextFactory.getFactory().updateCachedPropagatedObjectsIfTainted(currTraceContext.getApplicationId(), result, resultPropagationInfo);

    }

    /**
     * Maps the buffer to its StringBuilder through the factory's propagatedBuffers, then reports
     * whether that builder has an entry in the current thread container's propagatedObjects.
     */
    public boolean checkIfTainted(Object buffer) {
        StringBuilder value = TraceContextFactory.getFactory().propagatedBuffers.get(buffer);
        return TraceContextFactory.getFactory().container.get().propagatedObjects.get(value) != null;
    }

}
