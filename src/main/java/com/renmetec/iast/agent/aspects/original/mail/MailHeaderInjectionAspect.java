/*
 * Watches calls to setSubject and setText on MimeMessage and its subclasses, and reports a
 * mail-header sink whenever the String argument is judged to come from input. Each advice runs
 * after the matched call, whether it returns or throws. It first checks the agent's
 * returnImmediately switch. It then turns off the thread's shouldTrace flag, which the pointcut
 * guards read, and hands input-based values to processAspect. That builds an invocation record and
 * passes the values to TaintSinkPropagation. The class's static initialiser builds the one aspect
 * instance that aspectOf returns.
 */
package com.renmetec.iast.agent.aspects.original.mail;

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
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.util.Arrays;

@Aspect
public class MailHeaderInjectionAspect {
    /**
     * Holds whatever cxAjc$postClinit threw, so aspectOf can give it as the cause when no instance
     * exists.
     */
    private static Throwable cxAjc$initFailureCause;
    public static MailHeaderInjectionAspect cxAjc$perSingletonInstance;
    public static CFlowCounter cxAjc$cflowCounter$0;
    public static CFlowCounter cxAjc$cflowCounter$1;

    static {
        // The counters are created before the instance; if the constructor throws,
        // cxAjc$perSingletonInstance stays null and hasAspect returns false.
        cxAjc$preClinit();
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Matches the calls, as the weaver leaves javax.* classes such as MimeMessage unwoven. The
     * !cflowbelow clause advises only the outermost setSubject, so an override that calls super is
     * reported once.
     */
    @After(
            value = "(args(value, ..) && (call(public * javax.mail.internet.MimeMessage+.setSubject(java.lang.String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(call(* javax.mail.internet.MimeMessage+.setSubject(java.lang.String, ..))))))",
            argNames = "value"
    )
    public void setSubjectAdvice(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Timing starts before the returnImmediately check, so an early return is still timed by
        // the finally block.
        long startTime = System.nanoTime();
        try {
            // Returning here still runs the finally block, which sets shouldTrace back to true and
            // records the elapsed time.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Agent work done inside the advice then fails the shouldTrace guard, so this advice
            // does not fire on its own calls.
            TraceContextFactory.container.get().shouldTrace = false;
            // Strings not judged to come from input are ignored, so no sink is reported for them.
            if (StringUtils.isBasedOnInput(value)) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Sets the flag to true whatever its value was before, not back to its earlier value.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get()
                    .addAspectStatistic("MailHeaderInjection_SetSubject", System.nanoTime() - startTime);
        }
    }

    /**
     * Same outermost-only matching and flow as setSubjectAdvice, but for setText, with its own
     * statistic key.
     */
    @After(
            value = "(args(value, ..) && (call(public * javax.mail.internet.MimeMessage+.setText(java.lang.String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(call(* javax.mail.internet.MimeMessage+.setText(java.lang.String, ..))))))",
            argNames = "value"
    )
    public void setTextAdvice(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get()
                    .addAspectStatistic("MailHeaderInjection_SetText", System.nanoTime() - startTime);
        }
    }

    /**
     * The invocation record is built from the advised join point, its enclosing static part and
     * that part's stack trace, with the two nulls and true passed as given. The varargs values
     * become one list for propagateSink. Errors are logged here and not thrown to the advice.
     */
    private void processAspect(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, String... values) {
        try {
            MethodInvocationData changeOrigin = TraceContextFactory.container.get()
                    .threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null,
                            null, StackUtil.getStackTrace(enclosingStaticPart), true);
            new TaintSinkPropagation().propagateSink(Arrays.asList(values), changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    // if() guard of the setSubject pointcut: advise only while tracing is enabled
    public static final boolean cxAjc$if$1$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    // if() guard of the setText pointcut: advise only while tracing is enabled
    public static final boolean cxAjc$if$2$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Throws NoAspectBoundException, carrying the stored init failure, when static initialisation
     * did not create the instance.
     */
    public static MailHeaderInjectionAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_mail_MailHeaderInjectionAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * Returns true only after cxAjc$postClinit has finished without throwing.
     */
    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new MailHeaderInjectionAspect();
    }

    private static void cxAjc$preClinit() {
        cxAjc$cflowCounter$1 = new CFlowCounter();
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }
}
