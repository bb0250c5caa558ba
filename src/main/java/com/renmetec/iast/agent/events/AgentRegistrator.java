/*
 * Registers a project with the manager and stores the project id it returns against the
 * application name from the request. The post runs synchronously inside send, and any exception
 * from the client or the update is logged and swallowed, so the caller goes on either way.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.AgentProjectRegistrationRequest;
import com.renmetec.iast.common.model.agent.AgentRegistrationResponse;

public class AgentRegistrator {

    /**
     * Send the project registration event to the server.
     * Based on the result, update the traced application's project id.
     */
    public static void send(AgentProjectRegistrationRequest agentProjectRegistrationEvent) {
        try {
            final ManagerClient client = ManagerClient.getInstance();
            AgentRegistrationResponse result = client.postRegistrationEvent(agentProjectRegistrationEvent);
            // Reached only when the post returned without throwing; the request name is the key
            // for the traced application.
            TraceContextFactory.getFactory().updateTracedApplicationId(agentProjectRegistrationEvent.getName(), result.getProjectId());
        } catch (Exception e) {
            LoggerWrapper.error("AgentRegistrator: Error occurred while register an project", e);
        }
    }
}
