/*
 * Marks HTTP request inputs that application code reads as taint sources. The advice fires after
 * getParam, getHeader, getFormAttribute, query, headers, params or formAttributes return to a
 * caller outside the Vert.x packages. Each non-empty returned string is then registered through
 * addSource in the current thread's string tracker, together with the input name when one is
 * known. Every advice skips its work when returnImmediately is set and records its elapsed time
 * under its own statistic name.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import io.vertx.core.MultiMap;

import java.util.Map;

@Aspect
public class VertxHttpRequestInputsAspect {


    /**
     * One advice serves the three String-name getters, because each returns one value for a named
     * input, and that name becomes the source name.
     */
    @AfterReturning(value = "(args(name) && ((call(public String io.vertx.core.http.HttpServerRequest+.getParam(String)) || (call(public String io.vertx.core.http.HttpServerRequest+.getHeader(String)) || call(public String io.vertx.core.http.HttpServerRequest+.getFormAttribute(String)))) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*))))", returning = "returnObject", argNames = "name,returnObject")
    public void afterReturningGetParamHeaderFormAttribute(String name, String returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // Null and empty values are not registered as sources.
            if (returnObject != null && !returnObject.isEmpty()) {
                // No stack is captured; null is passed through as the stack argument.
                StackTraceElement[] stack = null;

                TraceContext context = TraceContextFactory.container.get();
                addSource(thisJoinPoint, context, returnObject, name, stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerRequest.getParam_getHeader_getFormAttribute", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(value = "(args(name) && (call(public String io.vertx.core.http.HttpServerRequest+.getHeader(CharSequence)) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*))))", returning = "returnObject", argNames = "name,returnObject")
    public void afterReturningGetHeaderCharSequence(CharSequence name, String returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            if (returnObject != null && !returnObject.isEmpty()) {
                // Unlike the String-name advice, this advice and the query advice also mark the
                // context as able to read the body.
                TraceContextFactory.container.get().setCanReadBody(true);
                StackTraceElement[] stack = null;
                TraceContext context = TraceContextFactory.container.get();
                // The CharSequence name is converted to a String to serve as the source name.
                addSource(thisJoinPoint, context, returnObject, name.toString(), stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerRequest.getHeader", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(value = "(call(public String io.vertx.core.http.HttpServerRequest+.query()) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))", returning = "returnObject", argNames = "returnObject")
    public void afterReturningQuery(String returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            if (returnObject != null && !returnObject.isEmpty()) {
                TraceContextFactory.container.get().setCanReadBody(true);
                StackTraceElement[] stack = null;


                TraceContext context = TraceContextFactory.container.get();
                // The whole query string becomes one source with no input name.
                addSource(thisJoinPoint, context, returnObject, null, stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerRequest.query", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(value = "((call(public io.vertx.core.MultiMap io.vertx.core.http.HttpServerRequest+.headers()) || (call(public io.vertx.core.MultiMap io.vertx.core.http.HttpServerRequest+.params()) || call(public io.vertx.core.MultiMap io.vertx.core.http.HttpServerRequest+.formAttributes()))) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))", returning = "returnObject", argNames = "returnObject")
    public void afterReturningHeadersParamsFormAttributes(MultiMap returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            StackTraceElement[] stack = null;

            TraceContext context = TraceContextFactory.container.get();

            // Each entry of the returned map is handled on its own, and the inner catch logs a
            // failing entry and moves on to the next.
            for (Map.Entry<String, String> parameterEntry : returnObject) {
                try {
                    String parameterValue = parameterEntry.getValue();
                    if (parameterValue != null && !parameterValue.isEmpty()) {

                        // Values already recorded in the thread's propagatedObjects are not added
                        // again.
                        if (!TraceContextFactory.container.get().propagatedObjects.containsKey(parameterValue)) {
                            addSource(thisJoinPoint, context, parameterValue,
                                    parameterEntry.getKey(), stack);
                        }
                    }
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerRequest.headers_params_formAttributes", System.nanoTime() - startTime);
        }
    }


    /**
     * Builds invocation data from the join point, its static part and the value, then adds the
     * value as a source to the given context's string tracker. The invocation data comes from the
     * current thread's container, which in every caller here is that same context.
     */
    private void addSource(JoinPoint thisJoinPoint, TraceContext context, String returnObject, String name, StackTraceElement[] stack) {
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                thisJoinPoint, thisJoinPoint.getStaticPart(), null, returnObject, stack
        );

        context.getThreadStringTracker().addSource(changeOrigin, returnObject,
                name, stack, thisJoinPoint.getStaticPart()
        );
    }
}
