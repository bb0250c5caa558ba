/*
 * Taint-tracks values that JAX-RS resource code reads from javax.ws.rs.core.UriInfo, using
 * after-returning advice on getPath, getAbsolutePath and getPathParameters or getQueryParameters.
 * Each advice has the same shape. It returns early when the agent config sets returnImmediately.
 * Otherwise it clears the trace context's shouldTrace flag, builds a MethodInvocationData for the
 * call and hands it to a propagator or the string tracker. In finally it restores shouldTrace and
 * adds the elapsed nanoseconds to the context's aspect statistics. One instance is created during
 * class initialization and served through aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.javax;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.net.URI;
import java.util.List;
import java.util.Map;

@Aspect
public class UriInfoAspect {
    /**
     * Holds whatever was thrown while creating the singleton, so aspectOf can report it as the
     * cause.
     */
    private static Throwable cxAjc$initFailureCause;
    public static UriInfoAspect cxAjc$perSingletonInstance;

    static {
        try {
            // A Throwable here is stored rather than rethrown, which leaves the instance null, so
            // hasAspect returns false and aspectOf throws.
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Runs after UriInfo.getPath returns, but only while the thread's shouldTrace flag is true
     * (see CommonPointcuts.shouldTrace).
     */
    @AfterReturning(pointcut = "target(targetObject) && " +
            "args(..) && " +
            "call(public * javax.ws.rs.core.UriInfo+.getPath(..)) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", returning = "returnObject", argNames = "targetObject,returnObject")
    public void afterReturningGetPath(Object targetObject, String returnObject,
                                      JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            // Returning here still runs the finally block, which sets shouldTrace back to true and
            // records the time spent.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, returnObject);
            // Stays false for the rest of this advice; the finally block restores it whether the
            // body returns, finishes or throws.
            TraceContextFactory.container.get().shouldTrace = false;
            // New history is added only to a path already based on tracked input; for any other
            // string only the timing is recorded.
            if (StringUtils.isBasedOnInput(returnObject)) {
                // The returned path is passed twice to createMethodInvocationData, and the
                // resulting record is then attached to that same string's history by the string
                // propagator.
                MethodInvocationData sourceData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                        createMethodInvocationData(joinPoint, enclosingJoinPointStaticPart, returnObject, returnObject);

                TrackerUtils.getStringPropagator().propagateHistory(returnObject, sourceData);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            TraceContextFactory.container.get().addAspectStatistic("UriInfoAspect_getPath", endTime - startTime);
        }
    }

    @AfterReturning(pointcut = "target(targetObject) && " +
            "call(public * javax.ws.rs.core.UriInfo+.getAbsolutePath()) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", returning = "uri", argNames = "targetObject,uri")
    public void afterReturningGetAbsolutePath(Object targetObject, URI uri,
                                              JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, uri);
            TraceContextFactory.container.get().shouldTrace = false;
            // The check looks only at the URI's path part; a null URI throws here, and the catch
            // just logs it.
            if (StringUtils.isBasedOnInput(uri.getPath())) {
                // Calls getAbsolutePath again on the same target by reflection and uses its string
                // form as the propagation source.
                String sourceAsString = ReflectUtils.invokeMethod(targetObject.getClass(), "getAbsolutePath", new Class[0], targetObject).toString();

                MethodInvocationData sourceData = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(joinPoint, enclosingJoinPointStaticPart, uri.toString(), uri.toString());
                // Propagates from the reflected string to uri.toString(), passing the join point's
                // signature, target and arguments along with the invocation record.
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(sourceAsString, uri.toString(), joinPoint.getSignature(), joinPoint.getTarget(), joinPoint.getArgs(), sourceData);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            TraceContextFactory.container.get().addAspectStatistic("UriInfoAspect_getAbsolutePath", endTime - startTime);
        }
    }

    /**
     * Both parameter getters share this advice, and calls made from code within org.jboss.resteasy
     * packages are excluded.
     */
    @AfterReturning(pointcut = "target(targetObject) && " +
            "(call(public * javax.ws.rs.core.UriInfo+.getPathParameters(..)) || " +
            "call(public * javax.ws.rs.core.UriInfo+.getQueryParameters(..))) && " +
            "!within(org.jboss.resteasy..*) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", returning = "map", argNames = "targetObject,map")
    public void afterReturningGetPathOrQueryParameters(Object targetObject, Map<String, List<String>> map,
                                            JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, map);
            TraceContextFactory.container.get().shouldTrace = false;
            // Called once per matched call, before any entry is registered, with only the join
            // point.
            StandaloneTraceContextUtil.handleNewSourceForStandalone(joinPoint);
            // Each key adds one source, taken from the first value in its list: for the query
            // ?id=1&id=2 the entry id maps to [1, 2] and only "1" is registered. An empty list
            // makes get(0) throw IndexOutOfBoundsException, which the catch logs, and the
            // remaining entries are then skipped.
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String source = entry.getValue().get(0);
                // Left null, so no stack frames are given to either the invocation record or
                // addSource.
                StackTraceElement[] frames = null;

                TraceContext traceContext = TraceContextFactory.container.get();
                MethodInvocationData sourceData = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(joinPoint, enclosingJoinPointStaticPart, null, source, frames);
                // Registers the value as a fresh source tagged with the UriInfo type name, whereas
                // the two advices above add history to strings already based on input.
                traceContext.getThreadStringTracker()
                        .addSource(sourceData, source, "javax.ws.rs.core.UriInfo", frames, enclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            // Path-parameter and query-parameter calls are timed under this one shared key.
            TraceContextFactory.container.get().addAspectStatistic("UriInfoAspect_getParameters", endTime - startTime);
        }
    }

    /**
     * Returns the current trace context's shouldTrace flag, as do the two methods that follow.
     */
    public static final boolean cxAjc$if$1$bf63219c(Object targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(Object targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(Object targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Throws NoAspectBoundException, carrying the stored init failure, when the static initializer
     * did not create the instance.
     */
    public static UriInfoAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_frameworks_javax_UriInfoAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new UriInfoAspect();
    }
}
