/*
 * Runs after `subSequence` and `toString` calls on character sequences return. When the receiver
 * holds input-derived data, it records the call as a method invocation and copies the receiver's
 * taint onto the returned string through the shared string propagator. While each advice body
 * works it clears the thread's `shouldTrace` flag, so the agent's own string calls are not traced,
 * and it sets the flag back to true in `finally`. Elapsed nanoseconds go into the thread's aspect
 * statistics under a fixed key per advice.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

@Aspect
public class CharSequenceAspect {


    /**
     * Matches `subSequence(int, int)` calls on any `CharSequence` subtype, only when
     * `ifSubSequence` allows it. Because `returnObject` is typed `String`, AspectJ runs this
     * advice only when the returned value is a `String`.
     */
    @AfterReturning(value = "call(public java.lang.CharSequence java.lang.CharSequence+.subSequence(int, int)) && ifSubSequence(start, end, targetObject)", returning = "returnObject", argNames = "start,end,targetObject,returnObject")
    public void afterSubSequence(int start, int end, CharSequence targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            // On this early return the `finally` block still runs, so the flag is set back to true
            // and the time is still recorded.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint,returnObject);
            // Checked by `ifSubSequence`, so string calls made below cannot re-enter this advice
            // on the same thread.
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                // The receiver's own text goes into the invocation record only when it is a
                // `String`; for builders and other sequences the argument is null.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                        createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                                targetObject instanceof String ? targetObject.toString() : null, returnObject);
                // Passes the requested range along with source and result. For example,
                // `subSequence(2, 5)` on a tainted seven-character value yields three characters
                // drawn from positions 2 to 4.
                TrackerUtils.getStringPropagator().propagateCopy(targetObject, start, end, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Recorded on every exit, including the `returnImmediately` return and exceptions.
            TraceContextFactory.container.get().addAspectStatistic("CharSequence_subSequence_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Runtime guard for the `subSequence` advice. It rejects calls while tracing is off and empty
     * ranges such as `subSequence(3, 3)`, whose result holds nothing to propagate.
     */
    @Pointcut(value = "args(start, end) && target(targetObject) && if()", argNames = "start,end,targetObject")
    public static final boolean ifSubSequence(int start, int end , CharSequence targetObject) {
        if (TraceContextFactory.container.get().shouldTrace && start != end)
            return true;
        return false;
    }

    /**
     * Uses the shared `CommonPointcuts.shouldTrace()` guard. The advice runs only when `toString`
     * on a `CharSequence` subtype returns.
     */
    @AfterReturning(value = "call(public java.lang.String java.lang.CharSequence+.toString()) && target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", returning = "returnObject", argNames = "targetObject,returnObject")
    public void afterToString(CharSequence targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint,returnObject);
            // Only `StringBuffer` and `StringBuilder` receivers are handled; other sequences pass
            // through without clearing the flag or propagating.
            if (targetObject instanceof StringBuffer || targetObject instanceof StringBuilder) {
                TraceContextFactory.container.get().shouldTrace = false;
                if (StringUtils.isBasedOnInput(targetObject)) {
                    // Inside this branch the receiver is never a `String`, so the original-value
                    // argument is always null.
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                            createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                                    targetObject instanceof String ? targetObject.toString() : null, returnObject);
                    // A whole-value copy: unlike `subSequence`, no range is passed.
                    TrackerUtils.getStringPropagator().propagateCopy(targetObject, returnObject, changeOrigin);
                    // Timing is recorded only when propagation happened, so
                    // `CharSequence_toString_01` counts only tainted builder conversions.
                    TraceContextFactory.container.get().addAspectStatistic("CharSequence_toString_01", System.nanoTime() - startTime);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Runs on every exit, so the flag ends up true even when this advice never cleared it.
            TraceContextFactory.container.get().shouldTrace = true;
        }
    }

    public static final boolean ifToString(CharSequence targetObject)
    {
        if( TraceContextFactory.container.get().shouldTrace ) return true;
        return false;
    }

}
