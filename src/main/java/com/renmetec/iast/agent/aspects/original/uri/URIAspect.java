/*
 * Marks the query string read from a java.net.URI as a tainted source when the agent runs
 * standalone. The pointcut limits interception to getQuery and getRawQuery calls, gated by two
 * if() pointcuts that read the thread's trace context. The advice then builds invocation data from
 * the join point and hands it, with the returned value, to the thread's string tracker. Each run's
 * elapsed time is recorded as an aspect statistic.
 */
package com.renmetec.iast.agent.aspects.original.uri;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.net.URI;

@Aspect
public class URIAspect {

    // Query reads on a URI, only in standalone mode and outside the manager
    @Pointcut(value = "(target(uri) && "
            + "(call(public String java.net.URI.getQuery()) "
           + "|| call(public String java.net.URI.getRawQuery()))"
            + " && (ifStandAlone() && ifNotWithinManager()))"
                )
    public void pointcut(URI uri) {}

    /**
     * Runs only after a normal return, so a query read that throws is never recorded; uri is bound
     * by the pointcut but not read here.
     */
    @AfterReturning(pointcut="pointcut(uri)" , returning="value" , argNames = "uri,value"
            )
    public void afterReturningQuery(URI uri, String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart enclosingPart   ) {
        long start = System.nanoTime();

        try {
            // The returnImmediately switch turns the advice off, but the finally block still
            // records the timing for that call.
            if (ConfigurationSetup.getConfig()
                    .getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, value);

            // A URI with no query yields null, and an empty query gives nothing to track, so
            // neither is registered as a source.
            if (value == null || value.isEmpty()) return;

            StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint);

            // No stack trace is captured; null is passed for it both when building the invocation
            // data and when adding the source.
            StackTraceElement[] elements = null;

            TraceContext context = TraceContextFactory.container.get();
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, enclosingPart, null, value, elements);

            // The returned query string is registered as a tainted source
            context.getThreadStringTracker().addSource(
                    changeOrigin
                    , value, "java.net.URI", elements, enclosingPart);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("URIAspect_01", System.nanoTime() - start);
        }
    }

    /**
     * An if() pointcut is evaluated at runtime, so the standAlone flag is read from the factory's
     * context on every intercepted call.
     */
    @Pointcut(value = "if()")
    public static final boolean ifStandAlone(){
        return  TraceContextFactory.getFactory().getContext() .standAlone;
    }

    @Pointcut(value = "if()")
    public static final boolean ifNotWithinManager(){
        return !TraceContextFactory.container.get() .withinManager;
    }
}
