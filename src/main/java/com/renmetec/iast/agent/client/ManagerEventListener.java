/*
 * Receives JSON events from the Manager over a websocket and acts on them. Each text message is
 * parsed into a WebsocketEvent and routed by its status. STOPPING ends the matching traced scan.
 * DELETED drops the project from the agent. EXPORT_LOGS queues log-export jobs on the shared
 * EventExecutor. When the connection closes for any reason other than GOING_AWAY, the owning
 * ManagerListener is asked to connect again, which keeps the agent subscribed.
 */
package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.Project;
import com.renmetec.iast.agent.dto.WebsocketEvent;
import com.renmetec.iast.agent.events.ExportLogFilesRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.utils.CodeCoverage;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.LogsExportProjectHash;
import com.renmetec.repackaged.fasterxml.jackson.core.JsonGenerator;
import com.renmetec.repackaged.fasterxml.jackson.databind.ObjectMapper;
import com.renmetec.repackaged.javax.websocket.ClientEndpoint;
import com.renmetec.repackaged.javax.websocket.CloseReason;
import com.renmetec.repackaged.javax.websocket.OnClose;
import com.renmetec.repackaged.javax.websocket.OnError;
import com.renmetec.repackaged.javax.websocket.OnMessage;
import com.renmetec.repackaged.javax.websocket.OnOpen;
import com.renmetec.repackaged.javax.websocket.Session;

/**
 * Listen for events from the CxIAST Manager:
 * <ul>
 *     <li>Stop scan</li>
 *     <li>Project has been deleted</li>
 *     <li>Export log files</li>
 * </ul>
 *
 */
@ClientEndpoint
public class ManagerEventListener {
    /**
     * One static mapper is shared by every listener instance and by every incoming message.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);;
    private final ManagerListener managerListener;

    public ManagerEventListener(ManagerListener managerListener) {
        this.managerListener = managerListener;
    }

    /**
     * If the requested scan specified in the event
     * still exists, stop it.
     *
     */
    @OnMessage
    public void onMessage(String message)
    {
        // Declared outside the try so that the catch block can append the parsed event to the
        // error log when a failure happens after parsing.
        WebsocketEvent websocketEvent = null;
        try {
            websocketEvent = mapper.readValue(message, WebsocketEvent.class);

            //Slice message
            Project project = websocketEvent.getProject();
            Long scanId = websocketEvent.getScanId();
            // An event without a project, such as an EXPORT_LOGS event that only carries
            // allProjects, leaves projectId and projectName null.
            Long projectId = project == null ? null : project.getId();
            String projectName = project == null ? null : project.getName();

            // Only the three statuses below trigger work; any other status reaches the empty
            // default case and is ignored.
            switch (websocketEvent.getStatus()) {
                case STOPPING:
                    LoggerWrapper.info("Scan stopping event arrived for scan " + scanId + " of " + projectName);
                    // stopScan does nothing unless this scan ID is the one currently traced for
                    // the project, so a stale stop event cannot end a newer scan.
                    stopScan(projectId, scanId);
                    break;
                case DELETED:
                    LoggerWrapper.info("Project deleted event arrived for " + projectId);
                    stopApplicationScanAndDeleteApplication(projectId);
                    break;
                case EXPORT_LOGS:
                    StringBuilder sb = new StringBuilder();
                    // Without an allProjects list, one export job is queued for the event's own
                    // project, keyed by the event ID; otherwise one job is queued per listed
                    // project, keyed by its request hash.
                    if(websocketEvent.getAllProjects() == null) {
                        Long websocketEventId = websocketEvent.getId();
                        EventExecutor.getExecutor().execute(new ExportLogFilesRunner(projectId, websocketEventId));
                        sb.append(projectId);
                    } else {
                        for (LogsExportProjectHash projectHash : websocketEvent.getAllProjects()) {
                            EventExecutor.getExecutor().execute(new ExportLogFilesRunner(projectHash.getProjectId(), projectHash.getRequestHash()));
                            // The list is built only for the log line and keeps a trailing comma,
                            // e.g. projects 3 and 7 give "3,7,".
                            sb.append(projectHash.getProjectId()).append(",");
                        }
                    }
                    LoggerWrapper.info("Project 'export log files' event arrived for projects "+ sb.toString());
                    break;
                default:
            }
        } catch (Exception e) {
            // Any failure while parsing or dispatching is logged and swallowed, so one bad message
            // does not stop later messages from being handled.
            LoggerWrapper.error("Error processing event. " + (null == websocketEvent ? "" : "\n" + websocketEvent), e);
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        try {
            LoggerWrapper.debug("Error on session {}: {}", session.getId(), t.getMessage());
            // Closing with CLOSED_ABNORMALLY rather than GOING_AWAY means onClose, when it is
            // invoked for this close, will start a reconnection.
            session.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, t.getMessage()));
        } catch (Exception ignored) {
        }
    }

    @OnOpen
    public void onOpen(Session session) {
        LoggerWrapper.debug("WebSocket connection " + "established. Session {}", session);
    }

    /**
     * Keep connected - if connection was closed, start the connection process again.
     *
     */
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        try {
            LoggerWrapper.info("Session {} close because of {}", session.getId(), closeReason);
            // GOING_AWAY is the code sent by the shutdown hook that ManagerListener registers, so
            // only that close stops reconnection. Every other code submits a new connection
            // attempt.
            if(closeReason.getCloseCode() != CloseReason.CloseCodes.GOING_AWAY) {//did not shutdown, restart connection
                managerListener.start();
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * 1. Reset the traced APIs of the project.
     * 2. Notify SH that scan stopping.
     *
     */
    private void stopScan(long applicationId, long scanId) {
        try {
            TraceContextFactory factory = TraceContextFactory.getFactory();
            String applicationName = factory.getApplicationNameById(applicationId);
            // A null name means the agent is not tracing this project, so there is no scan to
            // stop.
            if (applicationName == null) {
                LoggerWrapper.info("stopScan: project " + applicationId + " is not being traced. Ignoring the event.");
                return;
            }

            long tracedApplicationScanId = factory.getTracedApplicationScanId(applicationName);
            // Example: if the Manager stops scan 12 while the agent is already tracing scan 13 for
            // the project, the IDs differ and the event is dropped.
            if ( scanId != tracedApplicationScanId ) {
                LoggerWrapper.info("stopScan: traced scan ID for " + applicationName + " is " + tracedApplicationScanId + " and not " + scanId + ". Ignoring the event.");
                return;
            }

            // APIs are printed and reset first; then the finish notification marks the scan
            // finished, sets the traced scan ID to -1 and queues the finish request; code coverage
            // is closed last.
            factory.printAndResetApis(applicationId);
            ScanFinishUtil.notifySecurityHandlerScanFinished(scanId, applicationId);
            CodeCoverage.handleScanEnded(scanId);
        } catch (Exception e){
            LoggerWrapper.error(e);
        }
    }

    /**
     * Stop tracing the deleted project and remove it from the agent.
     *
     */
    private void stopApplicationScanAndDeleteApplication(long appId){
        try {
            TraceContextFactory factory = TraceContextFactory.getFactory();
            String applicationName = factory.getApplicationNameById(appId);
            if (applicationName == null) {
                LoggerWrapper.info("stopApplicationScanAndDeleteApplication: project " + appId + " is not being traced");
                return;
            }
            // The traced scan ID is set to -1 before the application is removed, the same marker
            // value used when a scan finishes.
            factory.updateTracedApplicationScanId(applicationName, appId, -1);
            factory.removeApplication(applicationName);
        } catch (Exception e){
            LoggerWrapper.error(e);
        }
    }

}
