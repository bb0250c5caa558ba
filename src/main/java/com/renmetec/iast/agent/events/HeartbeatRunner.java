/*
 * Sends the agent's heartbeat, carrying its running scan ids and uuid, and ends locally every scan
 * the manager reports as finished. The heartbeat is posted only when a real scan is running or the
 * agent port is set.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.CodeCoverage;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.HeartbeatData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class HeartbeatRunner implements Runnable {

    @Override
    public void run() {
        try
        {
            TraceContextFactory trace = TraceContextFactory.getFactory();
            int agentPort = trace.agentPort;
            ManagerClient client = ManagerClient.getInstance();
            Collection<Long> scans = trace.getRunningScans();
            UUID agentUuid = ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid();
            // The payload copies the scan ids before the -1 entries are removed below, so that
            // removal does not change it.
            HeartbeatData heartBeatData = new HeartbeatData(new HashSet<>(scans), agentUuid);
            //drop all placeholder scan ids (-1)
            while (scans.remove(-1l)) {}
            //handle real scan heartBeat
            if (!scans.isEmpty() || agentPort != -1) {
                Set<Long> finishedScansFromManager = client.sendHeartbeat(heartBeatData);
                // Each finished scan first goes through code-coverage end handling and then has
                // its scan id reset in the trace factory.
                for (Long scan : finishedScansFromManager) {
                    CodeCoverage.handleScanEnded(scan);
                    trace.resetScanId(scan);
                }
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }
}
