/*
 * Runnable that posts a set of REST endpoints to the manager under one scan id: either every
 * endpoint recorded for an application, or a single endpoint. Failures during the post are logged
 * and not rethrown.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;

import java.util.HashSet;
import java.util.Set;

public class ApiDiscoveryEventRunner implements Runnable {

    private final Set<RestApiEndpoint> restApiEndpoints;
    private final long scanId;

    public ApiDiscoveryEventRunner(long applicationId, long scanId) {
        // keySet returns a view backed by the per-application counter map, so endpoints added
        // before run executes are also sent.
        this.restApiEndpoints = TraceContextFactory.apiInvocationCounterPerApp.get(applicationId).keySet();
        this.scanId = scanId;
    }

    public ApiDiscoveryEventRunner(RestApiEndpoint restApiEndpoint, long scanId) {
        // Wraps the one endpoint in a set so run posts it the same way as the full set.
        HashSet<RestApiEndpoint> restApiEndpoints = new HashSet<>();
        restApiEndpoints.add(restApiEndpoint);
        this.restApiEndpoints = restApiEndpoints;
        this.scanId = scanId;
    }

    @Override
    public void run() {
        try {
            ManagerClient client = ManagerClient.getInstance();
            client.postApiDiscoveryEvent(this.scanId, this.restApiEndpoints);
        } catch (Exception e) {
            LoggerWrapper.error("An error occurred while sending API discovery update event", e);
        }

    }
}
