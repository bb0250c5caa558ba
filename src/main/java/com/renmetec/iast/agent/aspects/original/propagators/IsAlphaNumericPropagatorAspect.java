/*
 * Records that a string-check call touched input-derived data, after any public call to a method
 * named isAlphaNumeric*, isAlphanumeric* or isNumber that takes one String. The advice is gated by
 * the thread's shouldTrace flag, which cxAjc$if$1$bf63219c reads. While the advice works, the flag
 * is cleared, and the finally block sets it back. When the argument is based on input, a
 * MethodInvocationData for the call is built and handed to the string propagator, which adds it to
 * that string's history. One instance is created in the static initializer, and aspectOf hands it
 * out.
 */
package com.renmetec.iast.agent.aspects.original.propagators;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class IsAlphaNumericPropagatorAspect {
    /**
     * Keeps whatever the static initializer threw, so that aspectOf can report it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * Stays null if creating the instance failed, which is the case hasAspect and aspectOf test.
     */
    public static IsAlphaNumericPropagatorAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    @After(value = "(args(input) && ((call(public * *.isAlphaNumeric*(java.lang.String)) || (call(public * *.isAlphanumeric*(java.lang.String)) || call(public * *.isNumber(java.lang.String)))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "input")
    public void afterIsAlphaNumeric(final String input,
            JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            // An early return still passes through finally, so the flag is reset to true and the
            // elapsed time is recorded even when tracing is switched off.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(input)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, input, null);
                TrackerUtils.getStringPropagator().propagateHistory(input, changeOrigin);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the application's own call is never
            // disturbed by a tracking failure.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Adds the elapsed nanoseconds under this aspect's statistic key on the current
            // thread's context.
            TraceContextFactory.container.get().addAspectStatistic("IsAlphaNumeric_01", (System.nanoTime() - startTime));
        }
    }

    public static final boolean cxAjc$if$1$bf63219c(String input) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static IsAlphaNumericPropagatorAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_propagators_IsAlphaNumericPropagatorAspect",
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
        cxAjc$perSingletonInstance = new IsAlphaNumericPropagatorAspect();
    }
}
