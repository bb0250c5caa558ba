/*
 * Marks request data that application code reads through Vert.x Web as taint sources for the
 * agent. AspectJ advice runs after calls made from outside io.vertx.core and io.vertx.ext.web read
 * query parameters, cookies or the body from a RoutingContext. Plain string values are registered
 * with the thread's TraceContext string tracker through addSource, while JSON bodies are handed to
 * an ObjectScanner. Before a route handles a context, the hash of the route path is recorded
 * against the response and set as the global request hash. Every advice stops early when the agent
 * config sets returnImmediately, logs exceptions instead of rethrowing them, and records its
 * elapsed nanoseconds as a named statistic in a finally block.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.vertx.VertxUtils;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Cookie;
import io.vertx.ext.web.impl.BlockingHandlerDecorator;
import io.vertx.ext.web.impl.RouteImpl;
import io.vertx.ext.web.impl.RoutingContextImplBase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * |VertxRouteAspect| which instruments VERT.x route methods in order to add taints on user input in request using VERT.x
 */

@Aspect
public class VertxRouteAspect {

    /**
     * Runs before RouteImpl.handleContext is called. targetObject is the route and context is the
     * routing context it is about to handle.
     */
    @Before(value = "(args(context) && (target(targetObject) && call(synchronized void io.vertx.ext.web.impl.RouteImpl.handleContext(io.vertx.ext.web.impl.RoutingContextImplBase))))",
            argNames = "context,targetObject")
    public void beforeHandleContext(RoutingContextImplBase context, RouteImpl targetObject, JoinPoint thisJoinPoint) {
        // Taken first so that the statistic in the finally block covers the whole advice,
        // including the early-return path.
        long startTime = System.nanoTime();
        try {
            // When this flag is set the advice does nothing more, but the finally block still
            // records a statistic.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // A route whose path is null leaves both the per-response hash and the global request
            // hash untouched.
            String path = targetObject.getPath();
            if(path != null) {
                // Keyed by the response object, so code that later holds the same response can
                // find the hash of the route that handled it. For a path "/users", both this map
                // and the global request hash get "/users".hashCode().
                VertxUtils.requestHashBasedOnRouting.put(context.request().response(), path.hashCode());
                TraceContextFactory.getFactory().setGlobalTraceContextRequestHash(path.hashCode());
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Runs on every exit: a normal return, the returnImmediately return, or after a logged
            // exception.
            TraceContextFactory.container.get().addAspectStatistic("RouteImpl.handleContext", System.nanoTime() - startTime);
        }
    }

    /**
     * The within exclusions limit this to calls from application code, so Vert.x's own internal
     * calls to queryParam create no sources.
     */
    @AfterReturning(
            pointcut = "(args(name) && (call(public java.util.List<(String)> io.vertx.ext.web.RoutingContext.queryParam(String)) " +
                    "&& (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*))))",
            returning = "returnObject",
            argNames = "name,returnObject"
    )
    public void afterReturningQueryParamOrGetCookie(String name, List<String> returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // A null or empty list creates no source.
            if (returnObject == null || returnObject.isEmpty()) {
                return;
            }
            // Every value in the list becomes a separate source labelled with the parameter name.
            for (String value : returnObject) {
                // No stack trace is captured. The null is passed on unchanged to both tracker
                // calls in addSource.
                StackTraceElement[] stack = null;

                TraceContext context = TraceContextFactory.container.get();
                addSource(thisJoinPoint, context, value, name, stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.queryParam_getCookie", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(args(name) && (call(public io.vertx.ext.web.Cookie io.vertx.ext.web.RoutingContext.getCookie(String)) " +
                    "&& (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*))))",
            returning = "returnObject",
            argNames = "name,returnObject"
    )
    public void afterReturningGetCookie(String name, Cookie returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // A missing cookie, or one whose value is null, creates no source. Otherwise the
            // source is labelled with the name the caller asked for, not the cookie's own name.
            if (returnObject == null || returnObject.getValue() == null) {
                return;
            }
            StackTraceElement[] stack = null;

            TraceContext context = TraceContextFactory.container.get();
            addSource(thisJoinPoint, context, returnObject.getValue(), name, stack);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.getCookie", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(call(public java.util.Set<(io.vertx.ext.web.Cookie)> io.vertx.ext.web.RoutingContext.cookies()) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))",
            returning = "returnObject",
            argNames = "returnObject"
    )
    public void afterReturningCookies(Set<Cookie> returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            if (returnObject == null || returnObject.isEmpty()) {
                return;
            }
            // Each cookie becomes its own source, labelled with its own name. For example, cookies
            // a=1 and b=2 give a source "1" named a and a source "2" named b.
            for (Cookie cookie : returnObject) {
                StackTraceElement[] stack = null;

                TraceContext context = TraceContextFactory.container.get();
                addSource(thisJoinPoint, context, cookie.getValue(), cookie.getName(), stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.cookies", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(call(public io.vertx.core.MultiMap io.vertx.ext.web.RoutingContext.queryParams()) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))",
            returning = "returnObject",
            argNames = "returnObject"
    )
    public void afterReturningQueryParams(MultiMap returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            StackTraceElement[] stack = null;

            TraceContext context = TraceContextFactory.container.get();
            // The MultiMap is walked as raw Map.Entry values, with each key cast to the source
            // name and each value to the tainted string.
            for (Iterator iterator = returnObject.iterator(); iterator.hasNext();) {
                Map.Entry parameterEntry = (Map.Entry) iterator.next();
                // This inner try lets one bad entry, such as a failed cast, be logged without
                // stopping the rest of the loop.
                try {
                    String parameterValue = (String) parameterEntry.getValue();
                    // Null and empty values carry no data to taint, so they are skipped.
                    if (parameterValue == null || parameterValue.isEmpty()) {
                        continue;
                    }

                    // A value that is already a key in the thread's propagatedObjects is not
                    // registered again.
                    if (TraceContextFactory.container.get().propagatedObjects.containsKey(parameterValue)) {
                        continue;
                    }

                    addSource(thisJoinPoint, context, parameterValue, (String) parameterEntry.getKey(), stack);
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.queryParams", System.nanoTime() - startTime);
        }
    }

    /**
     * The (..) pattern matches any getBodyAsString overload, whatever its arguments.
     */
    @AfterReturning(
            pointcut = "(call(public String io.vertx.ext.web.RoutingContext.getBodyAsString(..)) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))",
            returning = "returnObject",
            argNames = "returnObject"
    )
    public void afterReturningGetBodyAsString(String returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            if (returnObject == null || returnObject.isEmpty()) {
                return;
            }
            StackTraceElement[] stack = null;

            TraceContext context = TraceContextFactory.container.get();
            // The whole body becomes one source with a null name, because it is not tied to a
            // single parameter.
            addSource(thisJoinPoint, context, returnObject, null, stack);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.getBodyAsString", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(call(public io.vertx.core.json.JsonObject io.vertx.ext.web.RoutingContext.getBodyAsJson(..)) " +
                    "&& (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))",
            returning = "jsonObject",
            argNames = "jsonObject")
    public void afterReturningGetBodyAsJson(JsonObject jsonObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, jsonObject);
            if (jsonObject == null || jsonObject.isEmpty()) {
                return;
            }
            // The JsonObject does not become one source. The ObjectScanner works through it,
            // passing its strings to an InputStringAction built from both join point parts and
            // labelled "Vert.x - JsonObject".
            InputStringAction inputStringAction = new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart, "Vert.x - JsonObject");

            ObjectScanner objectScanner = new ObjectScanner(inputStringAction);
            objectScanner.processStringsRecursively(jsonObject);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.getBodyAsJson", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(call(public io.vertx.core.json.JsonArray io.vertx.ext.web.RoutingContext.getBodyAsJsonArray(..)) " +
                    "&& (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))",
            returning = "returnObject",
            argNames = "returnObject")
    public void afterReturningGetBodyAsJsonArray(JsonArray returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            if (returnObject == null || returnObject.isEmpty()) {
                return;
            }
            // Each non-null element gets its own action and scanner, labelled "Vert.x -
            // JsonArray". Null elements are skipped, so [null, {"a":"x"}] scans only the object.
            for (Object object : returnObject.getList()) {
                if (object == null) {
                    continue;
                }
                InputStringAction inputStringAction = new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart, "Vert.x - JsonArray");

                ObjectScanner objectScanner = new ObjectScanner(inputStringAction);
                objectScanner.processStringsRecursively(object);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.getBodyAsJsonArray", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(call(public io.vertx.core.buffer.Buffer io.vertx.ext.web.RoutingContext.getBody()) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))",
            returning = "returnObject",
            argNames = "returnObject")
    public void afterReturningGetBody(Buffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            if (returnObject == null) {
                return;
            }
            // Reads the Buffer's private field named buffer by reflection. That object is the key
            // the factory uses to return a global StringBuilder copy.
            Object byteBuf = ReflectUtils.getPrivateFieldValue(returnObject, "buffer");
            StringBuilder currentStringBuilderCopy = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);

            TraceContext context = TraceContextFactory.container.get();
            // The invocation record carries the copy's text as its value. The StringBuilder copy,
            // not the Buffer, is what gets registered as the source, with the fixed label
            // "RoutingContext.getBody".
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, currentStringBuilderCopy.toString(), null);

            context.getThreadStringTracker().addSource(changeOrigin, currentStringBuilderCopy, "RoutingContext.getBody");
            // Reads back the propagation info now stored for the copy, then passes it to the
            // factory's cached-object update together with the application id.
            PropagationInfo propagationInfo = context.getPropagatedObjects().get(currentStringBuilderCopy);
            TraceContextFactory.getFactory().updateCachedPropagatedObjectsIfTainted(context.getApplicationId(), currentStringBuilderCopy, propagationInfo);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("RoutingContext.getBody", System.nanoTime() - startTime);
        }
    }

    /**
     * Shared by the string-valued advice. It builds a MethodInvocationData for the value from the
     * join point and its static part, then registers the value with the thread's string tracker
     * under the given name. The name is null for the whole-body source.
     */
    private void addSource(JoinPoint thisJoinPoint, TraceContext context, String returnObject, String name, StackTraceElement[] stack) {
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                .createMethodInvocationData(thisJoinPoint, thisJoinPoint.getStaticPart(), null, returnObject, stack);

        context.getThreadStringTracker().addSource(changeOrigin, returnObject, name, stack, thisJoinPoint.getStaticPart());
    }

    /**
     * Matches execution, not call, of BlockingHandlerDecorator methods whose names start with
     * lambda$handle, so the advice runs inside those method bodies rather than at their callers.
     */
    @Before(value = "(target(targetObject) && execution(void io.vertx.ext.web.impl.BlockingHandlerDecorator.lambda$handle*(..)))",
            argNames = "targetObject")
    public void beforeBlockingHandlerLambda(BlockingHandlerDecorator targetObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // The advice's only action: VertxUtils clones the trace context before the matched
            // method body runs.
            VertxUtils.cloneTraceContext();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("BlockingHandlerDecorator.lambda", System.nanoTime() - startTime);
        }
    }
}
