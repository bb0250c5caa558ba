/*
 * Handles the token string returned by getCSRFToken or resetCSRFToken on an ESAPI User or subtype
 * as a sink event. It builds MethodInvocationData with a stack trace from the calling site and
 * hands the token to TaintSinkPropagation. Tracing is switched off for the current thread while
 * this runs and is switched back on in finally. The time spent is added to a per-thread statistic
 * on every path, including an early return or an exception. The singleton is built and exposed the
 * same way as in the coverage aspect.
 */
package com.renmetec.iast.agent.aspects.original.csrf;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class CsrfTrackAspect {
    private static Throwable cxAjc$initFailureCause;
    public static CsrfTrackAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    @AfterReturning(pointcut = "((call(* org.owasp.esapi.User+.getCSRFToken()) || call(* org.owasp.esapi.User+.resetCSRFToken())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", returning = "returnObject", argNames = "returnObject")
    public void afterReturningGetOrResetCSRFToken(String returnObject,
                                        JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
        // The clock starts before the configuration check, so even a skipped run adds its small
        // cost to the statistic.
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            // The join point is logged while tracing is still enabled, and only the steps after
            // this are shielded by the cleared flag.
            AspectUtils.printJoinPointData(joinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // The record takes the call's join point, the enclosing static part, null, the
            // returned token as the result, a stack trace from the enclosing site and true, in
            // that order.
            MethodInvocationData methodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                    joinPoint,
                    enclosingJoinPointStaticPart,
                    null,
                    returnObject,
                    StackUtil.getStackTrace(enclosingJoinPointStaticPart),
                    true);

            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            // The token is the only element of the array passed on, so a null return is passed as
            // a one-element array holding null.
            taintSinkPropagation.propagateSink(methodInvocationData, false, new String[]{returnObject});

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Both advised calls add to one shared key; for example, a start of 1000 and an end of
            // 4500 adds 3500 nanoseconds.
            TraceContextFactory.container.get().addAspectStatistic("CsrfTrack_getCSRFToken_resetCSRFToken", (System.nanoTime() - startTime));
        }
    }

    // Pointcut guard: the advice only runs while tracing is enabled for the current thread
    public static final boolean cxAjc$if$1$bf63219c() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static CsrfTrackAspect aspectOf() {
        // A null here means the static initializer's constructor threw, and the stored cause goes
        // into the exception.
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_csrf_CsrfTrackAspect",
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
        cxAjc$perSingletonInstance = new CsrfTrackAspect();
    }
}
