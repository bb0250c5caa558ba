/*
 * A StringAction that runs on each string the scanner finds. It records a method invocation built
 * from the AspectJ join points and that string, then propagates taint from the stored source to
 * the string. It always returns null, so ObjectScanner keeps visiting every reachable string.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;

public class PropagateTaintedObjectAction implements StringAction {

    private final JoinPoint thisJoinPoint;
    private final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart;
    private final String source;

    public PropagateTaintedObjectAction(final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, final String source) {
        this.thisJoinPoint = thisJoinPoint;
        this.thisEnclosingJoinPointStaticPart = thisEnclosingJoinPointStaticPart;
        this.source = source;
    }

    @Override
    public String doAction(final String input) {

        // The invocation data is created by the current thread's trace context tracker.
        final MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, input);

        TrackerUtils.getCommonPropagator().propagateGenericPropagator(source, input, null, null, null, changeOrigin);

        return null;
    }
}
