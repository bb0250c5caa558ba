/*
 * A StringAction that looks up a string's propagation info in a trace context. It passes that info
 * and the app id to the factory's tainted-object cache update, and returns null for every input.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;

public class ExternalStorageStringAction implements StringAction {
    private long appId;
    private TraceContext currTraceContext;

    public ExternalStorageStringAction(long appId) {
        // The context is taken from the constructing thread. doAction uses this captured context
        // whichever thread calls it.
        this.currTraceContext = TraceContextFactory.container.get();
        this.appId = appId;
    }

    @Override
    public String doAction(String stringToTaint) {
        PropagationInfo propagationInfo = currTraceContext.getThreadStringTracker().getPropagationInfo(stringToTaint);
        TraceContextFactory.factory.updateCachedPropagatedObjectsIfTainted(this.appId, stringToTaint, propagationInfo);
        return null;
    }
}
