/*
 * Tracks values that flow through HTTP sessions. Reads through getAttribute, getValue and getId
 * are recorded as string sources or as history entries. Writes through setAttribute and putValue
 * are reported as sinks, and any propagation info found for them is passed to the factory's
 * updateCachedPropagatedObjectsIfTainted. Each advice keeps the same order: honour
 * returnImmediately, clear the thread's shouldTrace flag, do the work, then in finally restore the
 * flag and record a timing under its own key. Read advice goes through onHttpSessionAspect and
 * write advice through onSetToSession. The static initializer creates four CFlowCounter objects
 * before the singleton that aspectOf and hasAspect expose.
 */
package com.renmetec.iast.agent.aspects.original.servlets;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.util.ArrayList;
import java.util.List;

@Aspect
public class HttpSessionTrackAspect {
    /**
     * Holds whatever cxAjc$postClinit threw; aspectOf hands it to NoAspectBoundException as the
     * cause.
     */
    private static Throwable cxAjc$initFailureCause;
    public static HttpSessionTrackAspect cxAjc$perSingletonInstance;
    /**
     * Created by cxAjc$preClinit, which the static initializer runs before the singleton is built.
     */
    public static CFlowCounter cxAjc$cflowCounter$0;
    public static CFlowCounter cxAjc$cflowCounter$1;
    public static CFlowCounter cxAjc$cflowCounter$2;
    public static CFlowCounter cxAjc$cflowCounter$3;

    // set up the cflow counters, then create the singleton instance
    static {
        // This call sits outside the try, so a failure creating the counters escapes the
        // initializer instead of being stored in cxAjc$initFailureCause.
        cxAjc$preClinit();
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /*  getters in HttpSession Aspects */
    @AfterReturning(pointcut = "(args(name) && (call(public * javax.servlet.http.HttpSession+.getAttribute(java.lang.String)) || call(public * javax.servlet.http.HttpSession+.getValue(java.lang.String)))" +
            " && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && (!cflowbelow(call(* javax.servlet.http.HttpSession+.getAttribute(..))) && !cflowbelow(call(* javax.servlet.http.HttpSession+.getValue(..)))))",
            returning = "returnObject",argNames = "name,returnObject")
    public void afterReturningGetAttributeOrValue(String name, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

        // Start time for the getAttribute statistic; finally records it on every path, including
        // the early return.
        long startInsertTime = System.nanoTime();
        try {

            // Returning here still runs finally, which sets shouldTrace to true.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            //turn-off thread filter
            TraceContextFactory.container.get().shouldTrace = false;

            // Because of the cflowbelow clauses, only the outermost of nested getAttribute or
            // getValue calls reaches this point, and the attribute name is passed on as the
            // source's name.
            onHttpSessionAspect(returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart, name);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            //turn-on thread filter
            TraceContextFactory.container.get().shouldTrace = true;

            //collect aspect metric
            TraceContextFactory.container.get().addAspectStatistic("HttpSessionTrack_getAttribute_01", System.nanoTime() - startInsertTime);
        }
    }

    /**
     * Applies to each traced getId call on an HttpSession subtype; the session id is handled with
     * no attribute name.
     */
    @AfterReturning(pointcut = "(call(public * javax.servlet.http.HttpSession+.getId()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",returning = "returnObject",argNames = "returnObject")
    public void afterReturningGetId(String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

        long startInsertTime = System.nanoTime();
        try {

            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            //turn-off thread filter
            TraceContextFactory.container.get().shouldTrace = false;

            // Skips getId calls whose enclosing type implements HttpSession, so a session class
            // calling its own getId is not recorded.
            if(!implementsHttpSession(thisEnclosingJoinPointStaticPart)) {
                onHttpSessionAspect(returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart, null);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the intercepted getId call still returns
            // its value.
            LoggerWrapper.error(e);
        } finally {
            //turn-on thread filter
            TraceContextFactory.container.get().shouldTrace = true;

            //collect aspect metric
            TraceContextFactory.container.get().addAspectStatistic("HttpSessionTrack_getSessionId_01", System.nanoTime() - startInsertTime);
        }
    }



    /*  setters in HttpSession Aspects */
    @After(value = "(args(name, value) && " +
            "(call(* javax.servlet.http.HttpSession+.setAttribute(java.lang.String, java.lang.Object)) || call(* javax.servlet.http.HttpSession+.putValue(java.lang.String, java.lang.Object))) " +
            "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && (!cflowbelow(call(* javax.servlet.http.HttpSession+.setAttribute(java.lang.String, java.lang.Object))) && !cflowbelow(call(* javax.servlet.http.HttpSession+.putValue(java.lang.String, java.lang.Object)))))",
            argNames = "name,value")
    public void afterSetAttributeOrPutValue(String name, Object value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

        // Start time for the combined setAttribute and putValue statistic.
        long startInsertTime = System.nanoTime();
        try {

            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);

            //turn-off thread filter
            TraceContextFactory.container.get().shouldTrace = false;

            // Because of the cflowbelow clauses, only the outermost of nested setAttribute or
            // putValue calls reaches this point.
            onSetToSession(name, value, thisJoinPoint, thisEnclosingJoinPointStaticPart);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            //turn-on thread filter
            TraceContextFactory.container.get().shouldTrace = true;

            //collect aspect metric
            TraceContextFactory.container.get().addAspectStatistic("HttpSessionTrack_setAttribute_01_putValue_01", System.nanoTime() - startInsertTime);
        }
    }


    /**
     * Turns a non-empty String read from the session into taint data. If the thread's
     * propagatedObjects already holds it, an invocation record is added to its history; otherwise
     * it is registered as a new source under the given name. Null, non-String and empty values are
     * ignored, and neither branch captures a stack trace.
     */
    private void onHttpSessionAspect(Object inputObject, JoinPoint joinPoint, JoinPoint.StaticPart staticPart, String name) {
        try {

            if ((inputObject instanceof String) && !((String) inputObject).isEmpty()) {
                TraceContext currTraceContext = TraceContextFactory.container.get();
                //get and validated source object
                String input = (String) inputObject;
                // The read value is already known to this thread, so the read is recorded as
                // another step in its history rather than as a new source.
                if (currTraceContext.propagatedObjects.containsKey(inputObject)) {

                    StackTraceElement[] stack = null;
                    MethodInvocationData changeOrigin = currTraceContext.threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null, input,stack);
                    currTraceContext.threadStringTracker.addHistory(input, changeOrigin);


                } else {
                    StackTraceElement[] stack = null;
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null, (String) inputObject,stack);
                    // For getId the name is null, so the source is added without an attribute
                    // name.
                    TraceContextFactory.container.get().threadStringTracker.addSource(changeOrigin, (String) inputObject, name, stack,staticPart);
                }

            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Reports a session write as a sink when the attribute name or a non-empty String value is
     * input-derived. It then checks the thread's string tracker for propagation info on the name
     * and on the value. Each one that has info is passed to updateCachedPropagatedObjectsIfTainted
     * under the thread's application id.
     */
    private void onSetToSession(String name, Object value, JoinPoint joinPoint, JoinPoint.StaticPart staticPart) {
        try {
            List<String> propagationValue = new ArrayList<>();

            // The name is always tested, but a non-String or empty value adds nothing; for
            // setAttribute("user", 42) only "user" is tested.
            propagationValue.add(name);
            if ((value instanceof String) && !((String) value).isEmpty()) {
                propagationValue.add((String) value);
            }

            if (StringUtils.isBasedOnInput(propagationValue)) {
                TraceContext currTraceContext = TraceContextFactory.container.get();
                // The record has no value fields; it carries the call site's stack trace from
                // StackUtil.getStackTrace.
                MethodInvocationData changeOrigin = currTraceContext.threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null,
                        null,
                        StackUtil.getStackTrace(staticPart), true);

                TaintSinkPropagation sinkPropagation = new TaintSinkPropagation();
                sinkPropagation.propagateSink(propagationValue,changeOrigin);

                // Name and value are looked up separately; either result may be null, and only
                // non-null results are cached.
                PropagationInfo propName = currTraceContext.threadStringTracker.getPropagationInfo(name);

                if (null != propName) {
                    TraceContextFactory.getFactory().updateCachedPropagatedObjectsIfTainted(currTraceContext.getApplicationId(), name, propName);
                }

                // The value is looked up as the original Object, even when it was not added to
                // propagationValue.
                PropagationInfo propValue = currTraceContext.threadStringTracker.getPropagationInfo(value);
                if (null != propValue) {
                    TraceContextFactory.getFactory().updateCachedPropagatedObjectsIfTainted(currTraceContext.getApplicationId(), value, propValue);
                }
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Lists every interface of the type that encloses the call site and checks whether
     * javax.servlet.http.HttpSession is among them.
     */
    private boolean implementsHttpSession(JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        return ReflectUtils.getAllInterfaces(thisEnclosingJoinPointStaticPart.getSourceLocation().getWithinType()).contains("javax.servlet.http.HttpSession");
    }

    /**
     * Each of these three returns the thread's shouldTrace flag and reads none of its parameters.
     */
    public static final boolean cxAjc$if$1$bf63219c(String name) { return TraceContextFactory.container.get().shouldTrace;}

    public static final boolean cxAjc$if$2$bf63219c() { return TraceContextFactory.container.get().shouldTrace;}

    public static final boolean cxAjc$if$3$bf63219c(String name, Object value) {return TraceContextFactory.container.get().shouldTrace;}

    /**
     * Returns the singleton, or throws NoAspectBoundException carrying the stored initializer
     * failure when construction failed.
     */
    public static HttpSessionTrackAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_servlets_HttpSessionTrackAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new HttpSessionTrackAspect();
    }

    /**
     * Creates the four counters before cxAjc$postClinit runs; an exception here is not caught by
     * the static initializer.
     */
    private static void cxAjc$preClinit() {
        cxAjc$cflowCounter$3 = new CFlowCounter();
        cxAjc$cflowCounter$2 = new CFlowCounter();
        cxAjc$cflowCounter$1 = new CFlowCounter();
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }

}
