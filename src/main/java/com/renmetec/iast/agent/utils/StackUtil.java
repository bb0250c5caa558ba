/*
 * Captures the current thread's stack for an aspect join point, but only when the agent config
 * enables stack traces. It keeps the last captured trace and enclosing-method signature in the
 * per-thread trace context, so a repeated call from the same enclosing method returns the earlier
 * trace instead of capturing again.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;

public class StackUtil {
    private static final StackTraceElement[] emptyStack = new StackTraceElement[0];
    /**
     * Loaded lazily on the first call and then kept for every later call.
     */
    private static AgentConfig config = null;

    public static StackTraceElement[] getStackTrace(JoinPoint.StaticPart enclosingStaticPart) {
        try {
            if (config == null)
                config = ConfigurationSetup.getConfig().getAgentConfig();

            if (config.stackTraceUsed) {
                TraceContext tc = TraceContextFactory.container.get();

                // reuse the last stack trace when called again from the same enclosing method
                if (config.stackTraceHeuristicUsed && enclosingStaticPart != null)
                {
                    String currentName = enclosingStaticPart.getSignature().toLongString();
                    String lastName = tc.lastMethodLongName;
                    // A match on the signature alone is enough to reuse the earlier trace, even if
                    // the callers above it differ.
                    if (lastName != null && lastName.equals(currentName)) {
                        return tc.lastStackTrace;
                    } else {
                        tc.lastMethodLongName = currentName;
                    }
                }

                StackTraceElement[] curStackTrace = Thread.currentThread().getStackTrace();
                // Stored for the heuristic's next comparison.
                tc.lastStackTrace = curStackTrace;
                return curStackTrace;
            }

        } catch(Exception e) {
            LoggerWrapper.error(e);
        }
        // Reached when stack traces are disabled or any step throws; callers get a shared
        // zero-length array, never null.
        return emptyStack;
    }



}
