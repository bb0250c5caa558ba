package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestMetadata;
import com.renmetec.iast.agent.events.SinkEventRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.utils.SentDataCache;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.ProgrammingLanguage;
import com.renmetec.iast.common.model.agent.RequestData;

import java.util.HashSet;
import java.util.Set;

/**
 * Handle cleaning of objects from memory when a job finishes.
 *
 */
public class ScanFinishUtil {
    /**
     * Ids are added here and never removed, so the set grows by one id per finished scan.
     */
    private static Set<Long> finishedScans = new HashSet<>();

    /**
     * Check if scan has been marked as "finished"
     *
     * @param scanId Scan identifier
     * @return True if scan has already been set as finished
     */
    public static boolean isFinishedScan(long scanId) {
        return finishedScans.contains(scanId);
    }

    /**
     * Notify the Security Handler API that the current scan has been stopped
     *
     * @param scanId Scan identifier
     * @param applicationId Application identifier
     */
    protected static void notifySecurityHandlerScanFinished(long scanId, long applicationId) {
        finishedScans.add(scanId);

        TraceContextFactory factory = TraceContextFactory.getFactory();
        String applicationName = factory.getApplicationNameById(applicationId);
        // -1 marks the project as having no traced scan, so later stop events for this scan fail
        // the id check in stopScan.
        factory.updateTracedApplicationScanId(applicationName, applicationId, -1);
        factory.isFirstRequestUpdated = false;

        // Request metadata comes from the calling thread's context.
        RequestMetadata requestMetadata = TraceContextFactory.container.get().generateRequestMetadata(false);
        RequestData requestData = new RequestData(applicationId,
        scanId,
        requestMetadata.getRequestId(),
        requestMetadata.getClientIp(),
        -1, // Sink ID invalid
        null,
        ProgrammingLanguage.JAVA);
        // The expected count is the number of sink events counted so far for this scan; the finish
        // event itself is never counted.
        requestData.setExpectedNumResults(TraceContextFactory.factory.getSinkEvents(scanId));
        requestData.setFinishScan(true);

        // The scan's sent-data cache is cleared before the finish event is queued.
        SentDataCache.clearCache(scanId);

        LoggerWrapper.info("Scan was finished for scan "+scanId
                +", expected number of results is "+ requestData.getExpectedNumResults()
                +", current number of results is "+ TraceContextFactory.factory.getSinkEvents(scanId));

        // Sent asynchronously; the finish flag keeps SecurityHandlerClient from adding it to the
        // sink event counter.
        EventExecutor.getExecutor().execute(new SinkEventRunner(requestData));
    }
}
