/*
 * Tells the manager to stop a named application's scan, using the scan id looked up when the
 * runner is created, so later changes to that application's scan id do not affect it. Post
 * failures are logged.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

public class ScanStopRunner implements Runnable {

    private final long scanId;

    public ScanStopRunner(String appName) {
        TraceContextFactory trace = TraceContextFactory.getFactory();
        this.scanId = trace.getTracedApplicationScanId(appName);
    }

    @Override
    public void run() {
        try {
            final ManagerClient client = ManagerClient.getInstance();
            client.sendScanStop(this.scanId);
        } catch (Exception ex) {
            LoggerWrapper.error("ScanStopRunner ", ex);
        }
    }
}
