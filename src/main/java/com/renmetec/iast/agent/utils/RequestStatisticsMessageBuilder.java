/*
 * Builds log-ready text from the current thread's trace context: request id, method, URL and
 * counters, per-aspect statistics, total aspect time, a tested notice and a CSV row. Aspect times
 * are divided by 1,000,000 and shown as ms, with integer division truncating, so 2,999,999 becomes
 * 2. Most of the builders catch exceptions, log them and return whatever text was built before the
 * failure.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.util.List;

public class RequestStatisticsMessageBuilder {

    public static String statisticsMessageBuilder() {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            TraceContext traceContext = TraceContextFactory.container.get();

            stringBuilder.append("Request Id: " + traceContext.getRequestId());
            // When request info is absent, the method and headers fall back to the literal
            // placeholder.
            stringBuilder.append(", Method: " + (traceContext.getRequestInfo() != null ? traceContext.getRequestInfo().getRequestMethod() : "N\\A"));
            stringBuilder.append(", URL: " + traceContext.getRequestURL());
            stringBuilder.append(", Sources: " + traceContext.getSourcesCount());
            stringBuilder.append(", Sinks: " + traceContext.getSinksCount());
            stringBuilder.append(", Propagators: " + traceContext.getPropagatorsCount());
            
            // Headers are added only when scan log mode is debug.
            if (ConfigurationSetup.getConfig().getAgentConfig().isScanLogModeDebug())
                stringBuilder.append(", HTTP headers: " + (traceContext.getRequestInfo() != null ? traceContext.getRequestInfo().getRequestHeaders() : "N\\A"));
        } catch (final Exception ex) {
            LoggerWrapper.error(ex);
        }

        return stringBuilder.toString();
    }

    public static String statisticsMessageWithInstrumentationTimeBuilder(final List<String> aspects) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // An empty list returns an empty string without reading the trace context.
            if (aspects.isEmpty()) {
                return stringBuilder.toString();
            }

            TraceContext traceContext = TraceContextFactory.container.get();
            stringBuilder.append("Request Id: " + traceContext.getRequestId() + ", ");

            for (final String aspect : aspects) {
                final AspectStatistics singleAspectStatistics = traceContext.getStatisticsForAspect(aspect);
                // Each aspect's statistics are appended directly after the previous ones.
                stringBuilder.append(aspect + ": " + singleAspectStatistics.toString());
            }
        } catch (final Exception ex) {
            LoggerWrapper.error(ex);
        }
        return stringBuilder.toString();
    }


    public static String statisticsMessageTotalAspectsTime() {
        StringBuilder stringBuilder = new StringBuilder();
        try {

            TraceContext traceContext = TraceContextFactory.container.get();

            stringBuilder.append("Request Id: " + traceContext.getRequestId());
            stringBuilder.append(", Total Aspects Time: " + traceContext.totalAspectTime / 1000000L + " ms");
            stringBuilder.append(", Total Aspects Count: " + traceContext.totalAspectCnt + ".");
        } catch (final Exception ex) {
            LoggerWrapper.error(ex);
        }
        return stringBuilder.toString();
    }

    /**
     * Logs the configured aspect threshold and the total aspect time in ms. It has no try block,
     * so any exception reaches the caller.
     */
    private static void printAspectThreshold() {
        final AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
        final double aspectsMaxThresholdTime = agentConfig.getAspectsMaxThresholdTime();
        LoggerWrapper.info("aspectsMaxThresholdTime: " + aspectsMaxThresholdTime);
        final TraceContext traceContext = TraceContextFactory.container.get();
        LoggerWrapper.info("Total Aspects Time ms  : " + traceContext.totalAspectTime / 1000000L);
    }

    public static String statisticsMessageTested() {
        final StringBuilder stringBuilder = new StringBuilder();
        try {

            final TraceContext traceContext = TraceContextFactory.container.get();

            // Returns an empty string unless the context reports that the maximum aspect time was
            // exceeded.
            if (traceContext.isMaxAspectTimeExceeded()) {
                stringBuilder.append("Request Id: " + traceContext.getRequestId());
                stringBuilder.append(", URL: " + traceContext.getRequestURL() + "; was tested.");
            }
        } catch (final Exception ex) {
            LoggerWrapper.error(ex);
        }
        return stringBuilder.toString();
    }

    /**
     * Has no try block, so exceptions reach the caller. The output looks like
     * url,requestTime,aspectMs,aspectCount, followed by name,ms,count for each aspect, and always
     * ends with a trailing comma.
     */
    public static String csvStatisticsFormat(final List<String> aspects, final long totalRequestTime) {
        final StringBuilder stringBuilder = new StringBuilder();
        final TraceContext traceContext = TraceContextFactory.container.get();
        stringBuilder.append(traceContext.getRequestURL() + ",");
        stringBuilder.append(totalRequestTime + ",");
        stringBuilder.append(traceContext.totalAspectTime / 1000000L + ",");
        stringBuilder.append(traceContext.totalAspectCnt + ",");

        for (final String aspect : aspects) {
            final AspectStatistics singleAspectStatistics = traceContext.getStatisticsForAspect(aspect);
            stringBuilder.append(aspect + "," + singleAspectStatistics.getElapsedTime() / 1000000L + "," + singleAspectStatistics.getCounter() + ",");
        }

        return stringBuilder.toString();
    }

}
