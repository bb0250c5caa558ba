/*
 * Periodic task that flushes pending backend sink events for each application and then prunes
 * those that have waited too long. For each application whose event map is non-empty, it first
 * asks BackendServiceHandler to send that application's events, then drops entries older than the
 * configured maximum wait. Any exception ends the pass and is logged.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.handler.BackendServiceHandler;
import com.renmetec.iast.agent.utils.BackendServiceSinkEvent;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class ApplicationSavedEventRunner implements Runnable {

    @Override
    public void run() {
        try {
            AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
            for (Map.Entry<String, ConcurrentMap<Integer, BackendServiceSinkEvent>> eventMapEntry : BackendServiceHandler.getSavedEvents().entrySet()) {
                String applicationName = eventMapEntry.getKey();
                ConcurrentMap<Integer, BackendServiceSinkEvent> events = eventMapEntry.getValue();
                if (!events.isEmpty()) {
                    BackendServiceHandler.sendSinkEvents(applicationName);
                    List<Integer> eventsToRemove = new ArrayList<>();
                    for (Map.Entry<Integer, BackendServiceSinkEvent> eventEntry : events.entrySet()) {
                        int eventCount = eventEntry.getKey();
                        BackendServiceSinkEvent event = eventEntry.getValue();
                        // The configured wait is multiplied by 1000 so it can be compared with
                        // millisecond timestamps; with a wait of 30, an event dated at time T is
                        // removed on the first pass after T + 30000 ms.
                        if (event.getDate() + agentConfig.getApplicationSavedEventMaxWaitTime() * 1000 < System.currentTimeMillis()) {
                            eventsToRemove.add(eventCount);
                        }
                    }
                    for (int eventCount : eventsToRemove) {
                        events.remove(eventCount);
                    }
                }
            }
        } catch (Exception ex) {
            LoggerWrapper.error("ApplicationSavedEventRunner ", ex);
        }
    }
}
