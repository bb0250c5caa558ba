/*
 * Wraps a woven join point as a StringAction whose doAction reports the given string to taint sink
 * propagation. The stack trace is captured in the constructor, so it reflects where the action was
 * created rather than where doAction later runs.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;

public class SinkStringAction implements StringAction {
    private final JoinPoint thisJoinPoint;
    private final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart;
    private final StackTraceElement[] stackTrace;

    public SinkStringAction(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        this.thisJoinPoint = thisJoinPoint;
        this.thisEnclosingJoinPointStaticPart = thisEnclosingJoinPointStaticPart;
        this.stackTrace = StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart);
    }

    @Override
    public String doAction(String input) {
        TraceContextFactory factory = TraceContextFactory.factory;
        // Builds invocation data from the stored join points and stack trace using the current
        // thread's tracker, then passes the input as the only sink argument; the return value is
        // always null.
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, null, stackTrace, true);
        new TaintSinkPropagation().propagateSink(changeOrigin, new String[] {input});
        return null;
    }
}
