/*
 * Tracks taint through java.util.StringJoiner. After construction, an input-derived prefix or
 * suffix is copied onto the new joiner. After add and merge, a tracked value is appended through
 * the joiner propagator; otherwise an already tracked joiner has its PropagationInfo extended so
 * that its copy keeps pace with the real content. After toString, the joiner's taint is copied to
 * the returned String. Each advice uses the same wrapper as the other string aspects: an early
 * exit on returnImmediately, shouldTrace cleared during the work and restored in finally, and the
 * elapsed time recorded under a per-advice key.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.Map;

/**
 * Java 8 String propagator
 */
@Aspect
public class StringJoinerAspect {
    /**
     * Holds the Throwable from a failed singleton creation; aspectOf reports it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * Shared instance set by the static initializer; it stays null if creation failed.
     */
    public static StringJoinerAspect cxAjc$perSingletonInstance;

    static {
        try {
            // Failures are stored instead of thrown, so the class still loads and hasAspect
            // returns false.
            cxAjc$postClinit();
        } catch (Throwable initFailureCause) {
            cxAjc$initFailureCause = initFailureCause;
        }

    }

    /**
     * StringJoiner constructor
     */
    @AfterReturning(
            pointcut = "(call(java.util.StringJoiner.new(java.lang.CharSequence, java.lang.CharSequence, java.lang.CharSequence)) && (args(delimiter, prefix, suffix) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "delimiter,prefix,suffix,returnObject")
    public void afterReturningNew(CharSequence delimiter, CharSequence prefix, CharSequence suffix, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Prefix and suffix are checked separately, and each tainted one gets its own change
            // origin and its own copy onto the joiner.
            if (StringUtils.isBasedOnInput(prefix)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null,
                                returnObject.toString());
                // The change origin's value is the joiner's text right after construction.
                TrackerUtils.getStringJoinerPropagator().propagateCopy(prefix, returnObject, changeOrigin);
            }

            if (StringUtils.isBasedOnInput(suffix)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null,
                                returnObject.toString());
                TrackerUtils.getStringJoinerPropagator().propagateCopy(suffix, returnObject, changeOrigin);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_JOINER_CTR_01", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(args(value) && (target(targetObject) && (call(public java.util.StringJoiner java.util.StringJoiner.add(java.lang.CharSequence)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningAdd(CharSequence value, Object targetObject, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // A non-null empty value skips all of the tracking below.
            if (
                    ((value == null) && (targetObject.toString().length() > 0))
                            || (value.length() > 0)
            ) {
                // propagatedObjects maps tracked objects to their PropagationInfo; whether the
                // value is a key decides which branch runs.
                Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
                if ((value != null) && propagatedObjects.containsKey(value)) {
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                                    null, returnObject.toString());
                    // A tracked value has its taint appended to the joiner through the joiner
                    // propagator, attributed to this call.
                    TrackerUtils.getStringJoinerPropagator().propagateAdd(targetObject, value, changeOrigin);
                } else if ((value == null) || (targetObject.toString().length() > value.length())) {
                    // Only a joiner that is already tracked has its bookkeeping extended; an
                    // untracked joiner is left alone.
                    PropagationInfo pInfo = (PropagationInfo) propagatedObjects.get(targetObject);
                    if (pInfo != null) {
                        // The suffix length and the tracked copy both grow by the appended text,
                        // so the copy mirrors the joiner; adding "ab" raises the suffix length by
                        // 2.
                        pInfo.taintInfo.taintHistoryAppendSuffixLength += (value != null ? value.length() : 4); // length of null
                        ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                    }
                }
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_JOINER_add", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(args(value) && (target(targetObject) && (call(public java.util.StringJoiner java.util.StringJoiner.merge(java.util.StringJoiner)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningMerge(Object value, Object targetObject, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            if (
                    ((value == null) && (targetObject.toString().length() > 0))
                            || (value.toString().length() > 0)
            ) {
                Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
                // Same decision as add, except that the merged joiner's length is measured through
                // its toString.
                if ((value != null) && propagatedObjects.containsKey(value)) {
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                                    null, returnObject.toString());
                    TrackerUtils.getStringJoinerPropagator().propagateAdd(targetObject, value, changeOrigin);
                } else if ((value == null) || (targetObject.toString().length() > value.toString().length())) {
                    PropagationInfo pInfo = (PropagationInfo) propagatedObjects.get(targetObject);
                    if (pInfo != null) {
                        // A merged joiner adds the length of its current text, and the same text
                        // is appended to the tracked copy.
                        pInfo.taintInfo.taintHistoryAppendSuffixLength += (value != null ? value.toString().length() : 4); // 4 is length of null
                        ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Merge reuses the STR_JOINER_add key, so its time is counted together with add.
            TraceContextFactory.container.get().addAspectStatistic("STR_JOINER_add", System.nanoTime() - startTime);
        }
    }

    @AfterReturning(
            pointcut = "(call(public java.lang.String java.util.StringJoiner.toString()) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "targetObject,returnObject")
    public void afterReturningToString(Object targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Only a joiner that counts as input-derived has its taint copied onto the returned
            // String, attributed to this call with that String as its value.
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                                null, returnObject);
                TrackerUtils.getStringJoinerPropagator().propagateCopy(targetObject, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_JOINER_toString", System.nanoTime() - startTime);
        }
    }

    /**
     * Each of the four guard helpers ignores its arguments and returns only the current thread's
     * shouldTrace flag.
     */
    public static final boolean cxAjc$if$1$bf63219c(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(CharSequence value, Object targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(Object value, Object targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(Object targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Returns the singleton, or throws NoAspectBoundException carrying the stored initialization
     * failure.
     */
    public static StringJoinerAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_string_StringJoinerAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void cxAjc$postClinit() {
        // Called from the static initializer; an exception thrown here is kept in
        // cxAjc$initFailureCause.
        StringJoinerAspect.cxAjc$perSingletonInstance = new StringJoinerAspect();
    }
}
