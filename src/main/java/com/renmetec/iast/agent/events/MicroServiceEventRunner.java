/*
 * Runnable that posts one service-discovery breadcrumb to the manager; the breadcrumb is fixed at
 * construction, and any failure during the post is logged, not rethrown.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;

public class MicroServiceEventRunner implements Runnable {

    private final ServiceBreadcrumb serviceBreadcrumb;


    public MicroServiceEventRunner(ServiceBreadcrumb serviceBreadcrumb) {
        this.serviceBreadcrumb = serviceBreadcrumb;
    }

    @Override
    public void run() {
        try {
            ManagerClient client = ManagerClient.getInstance();
            client.postMicroServiceEvent(serviceBreadcrumb);
        } catch (Exception e) {
            LoggerWrapper.error("An error occurred while sending service discovery breadcrumb", e);
        }

    }
}
