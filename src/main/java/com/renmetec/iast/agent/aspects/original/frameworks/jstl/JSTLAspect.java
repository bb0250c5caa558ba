/*
 * Advice runs before each matched ImportTag.setUrl call and clears shouldTrace on the thread's
 * TraceContext. For a url based on input, it builds method invocation data for the call and hands
 * it, with the url, to TaintSinkPropagation.propagateSink. The finally block turns shouldTrace
 * back on and adds the elapsed nanoseconds under JSTL_ImportTag_01. Exceptions are only logged.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.jstl;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

//This aspect reports input based urls passed to the JSTL import tag as a sink

@Aspect
public class JSTLAspect {

    /**
     * Runs before ImportTag.setUrl and propagates the url as a sink when it is based on input.
     */
    @Before(value = "(args(url) && (call(public void org.apache.taglibs.standard.tag.rt.core.ImportTag.setUrl(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "url")
    public void beforeSetUrl(String url, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
        // Time is taken first so the statistic recorded in finally covers the whole advice,
        // including the early return.
        long startTime = System.nanoTime();
        try {
            // An immediate return still passes through finally, so shouldTrace is set to true and
            // the time is recorded even though nothing was reported.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(joinPoint, null);

            TraceContext traceContext = TraceContextFactory.container.get();
            // The flag is cleared before any tracking work and set back to true in finally,
            // whether the work succeeds or throws.
            traceContext.shouldTrace = false;

            //only urls based on input are reported
            if (StringUtils.isBasedOnInput(url)) {
                // Invocation data is built from the join point, its enclosing static part and that
                // part's stack trace, then passed with the url as the sink argument.
                MethodInvocationData mid = traceContext.threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingJoinPointStaticPart, null, null, StackUtil.getStackTrace(enclosingJoinPointStaticPart), true);
                TaintSinkPropagation tsp = new TaintSinkPropagation();
                tsp.propagateSink(mid,url);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContext traceContext = TraceContextFactory.container.get();
            traceContext.shouldTrace = true;
            traceContext.addAspectStatistic("JSTL_ImportTag_01", System.nanoTime() - startTime);
        }
    }

    public static final boolean ifSetUrl(String value) {
        // Returns the current thread context's shouldTrace flag; the url value is not read.
        return TraceContextFactory.container.get().shouldTrace;
    }
}
