/*
 * Runs a taint check before each call to ScriptEngine.eval(String) and records a sink event when
 * the script text is based on input. The beforeScriptEngineEval advice turns off the trace
 * context's shouldTrace flag, tests the script, and passes input-based scripts to checkTainted.
 * checkTainted builds a MethodInvocationData for the call site and hands it to
 * TaintSinkPropagation. Because the advice runs before eval, the sink is recorded even if
 * evaluation later throws. One instance is created when the class initializes and is returned by
 * aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.command;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

@Aspect
public class CodeCommandAspect {
    /**
     * Holds whatever the static initializer threw, so aspectOf can report it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    public static CodeCommandAspect cxAjc$perSingletonInstance;

    static {
        // Catching Throwable lets class initialization finish; a failure leaves the instance null,
        // and the saved cause is reported later by aspectOf.
        try {
            cxAjc$postClinit();
        } catch (Throwable ex) {
            cxAjc$initFailureCause = ex;
        }
    }

    @Before(value = "(args(script) && (call(public * javax.script.ScriptEngine.eval(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "script")
    public void beforeScriptEngineEval(String script, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint){
        long opStartTime = System.nanoTime();
        try {
            // This early return still runs the finally block, so the flag is set back to true and
            // a timing is recorded even when the agent is told to return at once.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            // With the flag off, the shouldTrace() part of each pointcut rejects advised calls
            // made while this advice runs, so the agent's own work is not traced.
            TraceContextFactory.container.get().shouldTrace = false;

            if (StringUtils.isBasedOnInput(script)){
                checkTainted(script, joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            // The flag is set to true rather than restored to its earlier value; the statistic is
            // the elapsed nanoTime under a fixed key.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CodeCommand_01",System.nanoTime()-opStartTime);
        }
    }

    // region helpers
    private void checkTainted(String value, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint){
        try {
            // The input test is repeated here, so this helper records a sink only for an
            // input-based value, whichever path calls it.
            if (StringUtils.isBasedOnInput(value)){
                MethodInvocationData changeOrigin =
                        TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                                joinPoint,
                                actualJoinPoint,
                                null,
                                null,
                                StackUtil.getStackTrace(actualJoinPoint),
                                true);
                // The single script string is passed as a one-element array.
                new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{value});
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        }
    }
    // endregion

    // region isTracing

    public static final boolean cxAjc$if$1$bf63219c(String script) {
        // The result depends only on the trace context's flag, not on the argument.
        return TraceContextFactory.container.get().shouldTrace;
    }
    // endregion

    public static CodeCommandAspect aspectOf() {
        // A null instance means the static initializer failed, so the saved cause goes into the
        // exception.
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_command_CodeCommandAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        // True only when the static initializer succeeded in creating the instance.
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new CodeCommandAspect();
    }
}
