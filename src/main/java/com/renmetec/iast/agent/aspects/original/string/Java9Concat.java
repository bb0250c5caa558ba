/*
 * Runs after calls to `__makeConcatJ9Advice` that return a `String`. It scans the call's arguments
 * in order for the first `String` that the thread's `propagatedObjects` map already holds as a
 * key. Taint from that one value is propagated onto the concatenation result with
 * `propagateMakeConcatWithConstants`, and the scan then stops. The tracing flag is cleared during
 * the scan and restored in `finally`, which also records the elapsed time even after the early
 * return.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class Java9Concat {

    /**
     * Matches by method name with any argument list, guarded by the shared `shouldTrace` pointcut.
     */
    @AfterReturning(pointcut = "call(* __makeConcatJ9Advice(..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", returning = "returnObject", argNames = "returnObject")
    public void afterMakeConcat(String returnObject, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            // All arguments are read reflectively from the join point, because the matched
            // signature fixes neither their number nor their types.
            Object[] args = thisJoinPoint.getArgs();
            AspectUtils.printJoinPointData(thisJoinPoint, args);
            TraceContextFactory.container.get().shouldTrace = false;
            for (Object valueObj : args) {
                // Non-`String` arguments, and null ones, which fail `instanceof`, are skipped
                // without a lookup.
                if (valueObj instanceof String) {
                    String value = valueObj.toString();
                    TraceContext tc = TraceContextFactory.container.get();
                    // Only values the thread has already propagated count as tainted.
                    if (value != null && tc.propagatedObjects.containsKey(value)) {
                        MethodInvocationData changeOrigin = tc.threadMethodInvocationDataTracker.
                                createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                                        null, returnObject);
                        TrackerUtils.getStringPropagator().propagateMakeConcatWithConstants(value, returnObject, changeOrigin);
                        // Ends after the first tainted argument, so later tainted arguments are
                        // not propagated separately. `finally` still restores the flag and records
                        // the time.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Recorded on every exit path, including the `returnImmediately` return and the early
            // return inside the loop.
            TraceContextFactory.container.get().addAspectStatistic("STR_makeConcat", System.nanoTime() - startTime);
        }
    }

    public static final boolean ifMakeConcat()
    {
        if( TraceContextFactory.container.get().shouldTrace ) return true;
        return false;
    }

}
