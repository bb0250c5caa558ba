package com.renmetec.iast.agent.utils.debug;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

public class DebugUtility {

	/**
	 * This method is used for monitoring the number of sources and sinks in the trace
	 * 
	 * @param locationMethod the location which we mark the source and sinks
	 */
    public static void debugSourcesAndSinks(String locationMethod) {

        TraceContextFactory factory = TraceContextFactory.factory;
        // If the container holds no context for this call, the count calls below throw
        // NullPointerException.
        TraceContext currTraceContext = TraceContextFactory.container.get();

        LoggerWrapper.debug("###########################################################");
        LoggerWrapper.debug("# Monitoring the number of sinks and sources from " + locationMethod + ":");
        LoggerWrapper.debug("# The number of sources: " + currTraceContext.getSourcesCount());
        LoggerWrapper.debug("# The number of sinks: " + currTraceContext.getSinksCount());
        LoggerWrapper.debug("# The number of tainted sinks: " + currTraceContext.getTaintedSinkEventCount());
        LoggerWrapper.debug("###########################################################");
    }
}
