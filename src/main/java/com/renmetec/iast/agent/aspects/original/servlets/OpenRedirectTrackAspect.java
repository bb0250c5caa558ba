/*
 * Detects redirects whose target comes from tainted input. After each traced call to the servlet
 * sendRedirect(String) or the JAX-RS Response.temporaryRedirect(URI), the advice turns the
 * location into a string and hands it to onOpenRedirectAspect. That method reports it as a sink
 * through TaintSinkPropagation when StringUtils.isBasedOnInput accepts it. Both advices share the
 * per-thread trace context: they clear shouldTrace while they work, set it back in finally and
 * record the elapsed nanoseconds under a fixed statistic key. Exceptions are caught and logged
 * rather than passed to the application.
 */
package com.renmetec.iast.agent.aspects.original.servlets;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.net.URI;

@Aspect
public class OpenRedirectTrackAspect {

    // Matches only while tracing is enabled for the current thread.
    @Pointcut(value = "args(location) && (call(public * javax.servlet.http.HttpServletResponse.sendRedirect(java.lang.String)) && (!cflowbelow(call(public * javax.servlet.http.HttpServletResponse.sendRedirect(java.lang.String))) && if()))", argNames = "location")
    public static boolean sendRedirectCall(String location) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    // Matches only while tracing is enabled for the current thread.
    @Pointcut(value = "args(location) && (call(public static * javax.ws.rs.core.Response.temporaryRedirect(java.net.URI)) && if())", argNames = "location")
    public static boolean temporaryRedirectCall(URI location) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    
    @After(value = "sendRedirectCall(location)", argNames = "location")
    public void afterSendRedirect(String location, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {                        
            // The configuration switch skips all analysis, but the finally block still runs, so
            // the flag is set to true and the time is recorded even on this path.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Turning tracing off first makes the pointcuts' if() tests false, so calls made by
            // the analysis itself are not advised again.
            TraceContextFactory.container.get().shouldTrace = false;
            onOpenRedirectAspect(location, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            
        } catch (Exception e) {
            LoggerWrapper.error(e);
            
        } finally {
            // Runs on every path, including the early return and a caught exception, so tracing is
            // on again for the thread afterwards.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OpenRedirectTrack_sendRedirect_01", System.nanoTime() - startTime);
        }
    }
    
    @After(value = "temporaryRedirectCall(location)", argNames = "location")
    public void afterTemporaryRedirect(URI location, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {                        
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // A null URI makes toString throw, and the catch below only logs it.
            onOpenRedirectAspect(location.toString(), thisJoinPoint, thisEnclosingJoinPointStaticPart);
            
        } catch (Exception e) {
            LoggerWrapper.error(e);
            
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OpenRedirectTrack_temporaryRedirect_01", System.nanoTime() - startTime);
        }
    }
    
    private void onOpenRedirectAspect(String value, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart){
        try {
            // Only values that StringUtils reports as built from input are recorded; any other
            // location leaves no trace.
            if (StringUtils.isBasedOnInput(value)) {
                // The record captures the redirect call, the code that made it and the stack at
                // that site, and goes to propagateSink with the location as its single sink value.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(joinPoint, enclosingStaticPart, null, null, StackUtil.getStackTrace(enclosingStaticPart), true);
                new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{value});
            }            
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }
}
