/*
 * Two advices keep per-thread tracking state current for Spring applications. Before any public
 * method of a class annotated as a controller, rest controller or request mapping, the first such
 * method reached records itself as the request's lowest application entry. After
 * DigestUtils.md5DigestAsHex returns, input taint on the byte array is carried over to the hex
 * string. Each advice clears shouldTrace in the thread's TraceContext while it works and restores
 * it in finally, where the elapsed nanoseconds are added under its own statistic name.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.spring;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

@Aspect
public class SpringAspect {

    @Before(value = "(execution(public * *(..)) && ((within((@(org.springframework.stereotype.Controller+) *))||(within((@(org.springframework.web.bind.annotation.RestController+) *))||within((@(org.springframework.web.bind.annotation.RequestMapping+) *)))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "")
    public void beforeController(JoinPoint.StaticPart joinPointStaticPart, JoinPoint joinPoint, JoinPoint.StaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            // An immediate return still passes through finally, so shouldTrace is set to true and
            // the time is recorded.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContext traceContext = TraceContextFactory.container.get();
            traceContext.shouldTrace = false;

            RequestEntryMetadata requestEntryMetadata = TraceContextFactory.container.get().getRequestEntryMetadata();
            // Once a definite entry is recorded, the flag set below stops later updates. Only the
            // first controller method reached in a context is stored, and later or nested
            // controller calls leave it unchanged.
            if (!requestEntryMetadata.foundDefiniteApplicationLowestRequestEntry()) {
                // no definite entry was found yet, so the spring controller method is reported as the lowest request entry
                SourceLocation sl = joinPointStaticPart.getSourceLocation();
                // The entry is built from the declaring class name, the source file and line of
                // the join point, and the name from the enclosing static part's signature.
                requestEntryMetadata.updateLowestRequestEntry(joinPointStaticPart.getSignature().getDeclaringType().getName(),
                        sl.getFileName(), sl.getLine(), enclosingJoinPointStaticPart.getSignature().getName());
                requestEntryMetadata.setFoundDefiniteApplicationLowestRequestEntry(true);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContext traceContext = TraceContextFactory.container.get();
            traceContext.shouldTrace = true;
            traceContext.addAspectStatistic("Frameworks_Spring_Controller_RestController_RequestMapping", System.nanoTime() - startTime);
        }
    }

    /**
     * Returns the thread's shouldTrace flag.
     */
    public static final boolean ifController() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Propagates the taint of the input bytes to the hex digest returned by DigestUtils.md5DigestAsHex.
     */

    @AfterReturning(pointcut = "(args(value) && (call(public * org.springframework.util.DigestUtils.md5DigestAsHex(byte[])) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,returnObject")
    public void afterReturningMd5DigestAsHex(byte[] value,
                                             String returnObject,
                                             JoinPoint joinPoint,
                                             JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(joinPoint, returnObject);
            TraceContext traceContext = TraceContextFactory.container.get();
            traceContext.shouldTrace = false;

            // Only bytes based on input are propagated; otherwise the returned digest string is
            // left untracked.
            if(StringUtils.isBasedOnInput(value)){

                MethodInvocationData mid = traceContext.getThreadMethodInvocationDataTracker().createMethodInvocationData(joinPoint, enclosingJoinPointStaticPart, null, returnObject);

                // propagateCopy carries the taint from the byte array to the returned string, with
                // the invocation data recording the call and its return value.
                TrackerUtils.getStringPropagator().propagateCopy(value, returnObject, mid);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContext traceContext = TraceContextFactory.container.get();
            traceContext.shouldTrace = true;
            traceContext.addAspectStatistic("DigestUtils_md5DigestAsHex", System.nanoTime() - startTime);
        }
    }

    /**
     * Returns the thread's shouldTrace flag; the byte array argument is not read.
     */
    public static final boolean ifMd5DigestAsHex(byte[] value) {
        return TraceContextFactory.container.get().shouldTrace;
    }
}
