/*
 * Builds a per-scan log file path and stores it under the MDC key scanFile for the current thread.
 * clearScanLogger removes that key. Any error while reading the config is logged, not thrown.
 */
package com.renmetec.iast.agent.configuration;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.repackaged.slf4j.MDC;

public class ScanLoggerConfig {

    private static final String SCAN_LOGGER_FILE_KEY = "scanFile";

    public static void setScanLogger(String applicationName, long scanId) {
        try {
            AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
            // For example, log path /logs, app shop, scan id 7 and debug mode give
            // /logs/shop.7.dbg.
            String scanFileName = agentConfig.getScanLogPath() + "/" + applicationName + "." + scanId;
            String scanFileExtension = agentConfig.isScanLogModeDebug() ? "dbg" : "log";
            String scanFile = scanFileName + "." + scanFileExtension;
            MDC.put(SCAN_LOGGER_FILE_KEY, scanFile);
        } catch (Exception exc) {
            LoggerWrapper.error(exc);
        }
    }

    public static void clearScanLogger() {
        MDC.remove(SCAN_LOGGER_FILE_KEY);
    }
}
