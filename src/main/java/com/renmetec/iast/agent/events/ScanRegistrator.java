package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.ScanRegistrationRequest;
import com.renmetec.iast.agent.dto.ScanRegistrationResponse;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

public class ScanRegistrator {

    /**
     * Send the scan registration event to the server.
     * Based on the result, update the traced application's project id and scan id.
     */
    public static void send(ScanRegistrationRequest scanRegistrationRequest) {
        try {
            final ManagerClient client = ManagerClient.getInstance();
            // Both ids come from the manager's response. A null response is caught below and
            // leaves the application unchanged.
            ScanRegistrationResponse result = client.postRegistrationEvent(scanRegistrationRequest);
            Long projectId = result.getProjectId();
            Long scanId = result.getScanId();
            // The request's name identifies which traced application gets the new project id and
            // scan id.
            TraceContextFactory.getFactory().updateTracedApplicationScanId(scanRegistrationRequest.getName(), projectId, scanId);
        } catch (Exception e) {
            LoggerWrapper.error("ScanRegistrator: Error updating the project id and scan id", e);
        }
    }
}
