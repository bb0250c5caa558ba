/*
 * Records which classes and methods actually run by advising public method executions and passing
 * each one's declaring type name and method name to CodeCoverage. One shared instance is built in
 * the static initializer, and aspectOf returns it or reports why it could not be built. While the
 * advice works it clears the per-thread shouldTrace flag, so public methods it calls are kept out
 * by the pointcut guard, and it sets the flag back in finally.
 */
package com.renmetec.iast.agent.aspects.original.coverage;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.CodeCoverage;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

@Aspect
public class CodeCoverageAspect {
    private static Throwable cxAjc$initFailureCause;
    public static CodeCoverageAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            // A failing constructor is stored here instead of failing class setup, and aspectOf
            // reports it later.
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Runs before every public method execution outside org.glassfish, and only while the shouldTrace()
     * guard reports tracing enabled for this thread. The static part bound is the execution's own,
     * which is also its enclosing one.
     */
    @Before(value = "(execution(public * *(..)) && (!within(org.glassfish..*) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "")
    public void beforePublicMethodExecution(JoinPoint joinPoint,
                                        JoinPoint.StaticPart enclosingJoinPointStaticPart) {
        try {
            // The finally block still runs on this early return, and it leaves shouldTrace true,
            // as it was when the guard let the advice in.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // This is cleared before the logging and coverage calls so that their own public
            // methods do not re-enter this advice.
            TraceContextFactory.container.get().shouldTrace = false;
            AspectUtils.printJoinPointData(joinPoint, null);

            String className = enclosingJoinPointStaticPart.getSignature().getDeclaringTypeName();
            CodeCoverage.addToUsedClasses(
                    className,
                    enclosingJoinPointStaticPart.getSignature().getName());

        } catch (Exception ex) {
            // Exceptions are logged and dropped so the advised method still runs, while Errors
            // still propagate.
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
        }
    }

    // Pointcut guard: the advice only runs while tracing is enabled for the current thread
    public static final boolean cxAjc$if$1$3c3bce98() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static CodeCoverageAspect aspectOf() {
        // This is null only if the constructor in the static initializer threw.
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_coverage_CodeCoverageAspect",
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
        cxAjc$perSingletonInstance = new CodeCoverageAspect();
    }
}
