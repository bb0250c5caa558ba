/*
 * Runs after each traced call to Pattern.matcher and reports the Pattern's source text as a sink
 * when StringUtils.isBasedOnInput judges it derived from input. The advice first checks the
 * agent's returnImmediately switch. It then clears the thread's shouldTrace flag while it works,
 * and restores it in finally along with a timing statistic. The static initializer creates one
 * instance, which aspectOf and hasAspect expose.
 */
package com.renmetec.iast.agent.aspects.original.regex;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.regex.Pattern;

@Aspect
public class PatternAspect {
    /**
     * Holds whatever the static initializer caught while building the instance; aspectOf hands it
     * to NoAspectBoundException as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * Stays null only when construction in the static initializer threw.
     */
    public static PatternAspect cxAjc$perSingletonInstance;

    // create the singleton instance, keeping the failure cause for aspectOf()
    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    @After(value = "(target(targetObject) && (call(public * java.util.regex.Pattern.matcher(java.lang.CharSequence))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "targetObject")
    public void afterPatternMatcher(Pattern targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

        // Start time for the Regex_matcher statistic; finally records the elapsed nanoseconds even
        // when the method returns early below.
        long startInsertTime = System.nanoTime();
        try {

            // An early return still runs finally, which sets shouldTrace to true and records the
            // timing.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);

            //turn-off thread filter
            TraceContextFactory.container.get().shouldTrace = false;

            // The regex source, as Pattern.pattern() returns it.
            String pattern = targetObject.pattern();

            // Only an input-derived pattern is reported; the same pattern string is the value on
            // the invocation record and the single sink value.
            if (StringUtils.isBasedOnInput(pattern)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, pattern, null);

                TaintSinkPropagation sinkPropagation = new TaintSinkPropagation();
                sinkPropagation.propagateSink(changeOrigin, new String[]{pattern});
            }

        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the intercepted matcher call completes
            // normally.
            LoggerWrapper.error(e);
        } finally {
            //turn-on thread filter
            TraceContextFactory.container.get().shouldTrace = true;

            //collect aspect metric
            TraceContextFactory.container.get().addAspectStatistic("Regex_matcher", System.nanoTime() - startInsertTime);

        }
    }

    /**
     * Returns the thread's shouldTrace flag; targetObject is not read.
     */
    public static final boolean cxAjc$if$1$bf63219c(Pattern targetObject) {return TraceContextFactory.container.get().shouldTrace;}

    /**
     * Returns the singleton, or throws NoAspectBoundException carrying the stored initializer
     * failure when construction failed.
     */
    public static PatternAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_regex_PatternAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new PatternAspect();
    }

}
