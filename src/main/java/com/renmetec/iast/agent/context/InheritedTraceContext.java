/*
 * Holds a parent thread id, -1 when unset, plus the parent's previous thread data.
 */
package com.renmetec.iast.agent.context;

public class InheritedTraceContext {
    public long threadParentId = -1L;
    public TraceContextFactory.InternalThreadData internalThreadDataPrevParent;
}
