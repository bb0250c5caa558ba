/*
 * Sends the agent's data to the manager server over HTTP through one shared instance: scan and
 * agent registration, captured request info, heartbeats, scan finish, zip checksum checks and
 * uploads, log uploads, dependency lists, API endpoint lists and service breadcrumbs. Each server
 * call is made only when the inherited connectNetwork flag is set. Each URL is built from the
 * inherited getRoot() plus a path from the constants below. The overrides hand RestClient the
 * configured server URL, a display name, the api root and a connection-check path. Most methods
 * catch and log every exception, so callers get null, false, an empty set or nothing rather than
 * an error.
 */
package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.ExcludedProject;
import com.renmetec.iast.agent.dto.ScanRegistrationRequest;
import com.renmetec.iast.agent.dto.ScanRegistrationResponse;
import com.renmetec.iast.agent.utils.CodeCoverage;
import com.renmetec.iast.agent.utils.ExcludedApplicationsManager;
import com.renmetec.iast.agent.utils.MQ.ActiveMQProducer;
import com.renmetec.iast.agent.utils.httpclient.ContentType;
import com.renmetec.iast.agent.utils.httpclient.CxHttpClient;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.AgentProjectRegistrationRequest;
import com.renmetec.iast.common.model.agent.AgentRegistrationResponse;
import com.renmetec.iast.common.model.agent.HeartbeatData;
import com.renmetec.iast.common.model.agent.ProgrammingLanguage;
import com.renmetec.iast.common.model.agent.UserPrivilegeOfActiveScansByScanId;
import com.renmetec.iast.common.model.dto.manager.NewRequestInfoEvent;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;
import com.renmetec.iast.common.model.dto.manager.sca.ScaDependency;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.repackaged.fasterxml.jackson.core.type.TypeReference;
import com.renmetec.repackaged.javax.ws.rs.core.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A single instance is created in the static block and returned by getInstance; the private
 * constructor keeps other instances from being made.
 */
public class ManagerClient extends RestClient {

    /**
     * Path segments appended after getRoot(); SCAN_REGISTRATION is also the prefix of the API
     * coverage path.
     */
    private static final String SCAN_REGISTRATION = "scans";
    private static final String AGENT_REGISTRATION = "agents/registration";
    private static final String SAVE_REQUEST = "requests";
    private static final String API_ROOT = "iast";
    private static final String APPLICATION_HEARTBEAT = "agents/heartbeat";
    private static final String APPLICATION_SUMMARY = "projects/summary";
    private static final String API_COVERAGE = "apiCoverage";
    private static final String SERVICE_MAP_REGISTER_BREADCRUMB = "service-map/register-breadcrumb";
    private static final ManagerClient managerClient;

    static {
        managerClient = new ManagerClient();
    }

    private ManagerClient() {
    }

    @Override
    protected String getServerUrl() {
        // Read from configuration on every call rather than cached in this class.
        return ConfigurationSetup.getConfig().getAgentConfig().getManagerUrl();
    }

    @Override
    protected String getName() {
        return "Manager";
    }

    @Override
    protected String getCheckConnectionUri() {
        // Supplies projects/summary for the base class's connection-check hook.
        return APPLICATION_SUMMARY;
    }

    @Override
    protected String getApiRoot() {
        return API_ROOT;
    }

    public static ManagerClient getInstance() {
        return managerClient;
    }

    /**
     * Returns the parsed registration response, or null when the network is off, the manager
     * answers 409, or any step throws. On 409 the application name is added to
     * ExcludedApplicationsManager and the response body is not read.
     */
    public ScanRegistrationResponse postRegistrationEvent(ScanRegistrationRequest request) {
        ScanRegistrationResponse response = null;
        try {
            if (connectNetwork) {
                String api = getRoot() + "/" + SCAN_REGISTRATION;
                try {
                    // A name that is blank after trimming sets the relative URL to a single
                    // backslash; a null name throws and is caught by the inner handler, which logs
                    // the request and URL.
                    if(request.getName().trim().isEmpty()){
                        request.setRelativeUrl("\\");
                    }
                    CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                    client.setContentType(ContentType.APP_JSON);
                    client.write(request);

                    if (client.getStatus() == 409) {
                        ExcludedApplicationsManager.getInstance().addApplication(request.getName());
                        LoggerWrapper.error("Can't register application '{}'. Please check the manager logs",
                                request.getName());
                    } else {
                        // processResponse sees the status before the body is parsed; its return
                        // value is not used here.
                        processResponse(api, client.getStatus());
                        response = client.readEntity(new TypeReference<ScanRegistrationResponse>() {});
                    }
                } catch (Exception e) {
                    LoggerWrapper.error("An error occurred while sending an http request, request: " +
                            request + " to URL " + api , e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return response;
    }

    /**
     * Same flow as the scan registration overload, but for agent project registration: a 409
     * excludes event.getName() and leaves the result null; any other status goes to
     * processResponse and the body is read as AgentRegistrationResponse.
     */
    public AgentRegistrationResponse postRegistrationEvent(AgentProjectRegistrationRequest event) {
        AgentRegistrationResponse result = null;
        try {
            if (connectNetwork) {
                String api = getRoot() + "/" + AGENT_REGISTRATION;
                try {
                    CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                    client.setContentType(ContentType.APP_JSON);
                    client.write(event);
                    if (client.getStatus() == 409) {
                        ExcludedApplicationsManager.getInstance().addApplication(event.getName());
                        LoggerWrapper.error("Can't register application '{}'. Please check the manager logs",
                                    event.getName());
                    } else {
                        processResponse(api, client.getStatus());
                        result = client.readEntity(new TypeReference<AgentRegistrationResponse>() {});

                    }
                } catch (Exception e) {
                    LoggerWrapper.error("An error occurred while sending an http request, event: " +
                                event + " to URL " + api, e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return result;
    }

    /**
     * When the message queue is enabled the event goes to the MANAGER.REQUEST queue instead of
     * HTTP; otherwise it is POSTed as JSON to requests.
     */
    public void postRequestInfo(NewRequestInfoEvent event) {
        try {
            if (connectNetwork) {
                if (!ActiveMQProducer.isMQEnabled()) {
                    String api = getRoot() + "/" + SAVE_REQUEST;
                    try {
                        CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                        client.setContentType(ContentType.APP_JSON);
                        client.write(event);
                        processResponse(api, client.getStatus());
                    } catch (IOException e) {
                        // Only an IOException gets one retry, with a fresh client. Other
                        // exceptions are logged once without a retry, and a failed retry is only
                        // logged. The log lines carry project, scan and request ids to identify
                        // the event.
                        LoggerWrapper.error("An error occurred while sending an http request, retrying. Unique Id is: " +
                                event.getProjectId() + ", " + event.getScanId() + ", " + event.getRequestId() +
                                " to URL " + api, e);
                        try {
                            CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                            client.setContentType(ContentType.APP_JSON);
                            client.write(event);
                            processResponse(api, client.getStatus());
                        } catch (Exception e1) {
                            LoggerWrapper.error("An error occurred while sending an http request, Unique Id is: " +
                                    event.getProjectId() + ", " + event.getScanId() + ", " + event.getRequestId() +
                                    " to URL " + api, e);
                        }
                    } catch (Exception e) {
                        LoggerWrapper.error("An error occurred while sending an http request, Unique Id is: " +
                                event.getProjectId() + ", " + event.getScanId() + ", " + event.getRequestId() +
                                " to URL " + api, e);
                    }
                } else {
                    ActiveMQProducer.getInstance("MANAGER.REQUEST").send(event);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Returns the set of longs the manager sends back when processResponse yields 200. Any other
     * status, a failure or a disabled network gives an empty set, never null.
     */
    public Set<Long> sendHeartbeat(HeartbeatData heartBeatData) {
        Set<Long> ret = new HashSet<>();
        if (connectNetwork) {
            String api = getRoot() + "/" + APPLICATION_HEARTBEAT;
                try {
                    CxHttpClient client = new CxHttpClient(api, HttpMethod.PUT);
                    client.setContentType(ContentType.APP_JSON);
                    client.write(heartBeatData);
                    if (processResponse(api, client.getStatus()) == Response.Status.OK.getStatusCode()) {
                        ret = client.readEntity(new TypeReference<Set<Long>>() {});
                    }
                } catch (Exception e) {
                    LoggerWrapper.error("An error occurred while sending a heartbeat request to URL " + api, e);
                }
        }
        return ret;
    }

    /**
     * Returns null, not an empty list, when the network is off or the call fails, so callers must
     * check for null. The query asks only for Java-language exclusions, and the status is not
     * passed to processResponse before the body is read.
     */
    public List<ExcludedProject> getExcludedApps() {
        List<ExcludedProject> excludedApps = null;
        try {
            if (connectNetwork) {
                String api = getRoot() + "/projects/exclusions?programmingLanguage=" + ProgrammingLanguage.JAVA;
                CxHttpClient client = new CxHttpClient(api, HttpMethod.GET);
                client.setContentType(ContentType.APP_JSON);
                excludedApps = client.readEntity(new TypeReference<List<ExcludedProject>>() {});
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return excludedApps;
    }

    public void sendScanStop(long scanId) {
        try {
            if (connectNetwork) {
                // Only positive scan ids are reported to the manager.
                if (scanId > 0) {
                    String api = getRoot() + "/scans/" + scanId + "/finish";
                    try {
                        // Looked up before the request; when it is null, the security handler
                        // notification below is skipped.
                        Long applicationId = TraceContextFactory.getFactory().getApplicationIdByScanId(scanId);
                        CxHttpClient client = new CxHttpClient(api, HttpMethod.PUT);
                        client.setContentType(ContentType.APP_JSON);
                        client.write(Long.valueOf(scanId));
                        processResponse(api, client.getStatus());

                        // The local cleanup below runs only after the PUT and processResponse
                        // finish without throwing. If they throw, removeScan and handleScanEnded
                        // are not called and only an error is logged.
                        if (applicationId != null) {
                            ScanFinishUtil.notifySecurityHandlerScanFinished(scanId, applicationId);
                        }
                        UserPrivilegeOfActiveScansByScanId.getInstance().removeScan(scanId);
                        CodeCoverage.handleScanEnded(scanId);
                        LoggerWrapper.debug("Agent send finish to Manager for {}", scanId);
                    } catch (Exception e) {
                        LoggerWrapper.error("An error occurred while sending stop scan request to URL " + api, e);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Asks the manager whether the application zip for this scan must be uploaded. Returns the
     * server's boolean, or false when the network is off or any step fails. The scan id is sent as
     * the body, and the checksum and class count as query parameters.
     */
    public boolean shouldSendZip(long scanId, String zipChecksum) {
        boolean ret = false;
        try {
            if (connectNetwork) {
                String api = getRoot() + "/scans/" + scanId + "/checksum";
                int totalClasses = CodeCoverage.getTotalNumOfClasses(scanId);
                // The totalMethods parameter carries the class count from CodeCoverage. Example:
                // checksum "abc" and 120 classes for scan 7 give
                // .../scans/7/checksum?zipChecksum=abc&totalMethods=120.
                api += "?zipChecksum=" + zipChecksum + "&totalMethods=" +  totalClasses;
                CxHttpClient client = new CxHttpClient(api, HttpMethod.PUT);
                client.setContentType(ContentType.APP_JSON);
                client.write(Long.valueOf(scanId));
                processResponse(api, client.getStatus());
                ret = client.readEntity(new TypeReference<Boolean>() {});
                String coverage = "\nMETHOD_COVERAGE: ";
                coverage += "\nTotal classes: " + totalClasses;
                // At debug level the full class list for the scan is appended and logged;
                // otherwise only the total is logged at info.
                if (LoggerWrapper.isDebugEnabled()) {
                        LoggerWrapper.debug("should upload zip: "+ ret + " for scan: " + scanId +
                                ". zip checksum: " + zipChecksum + ", total classes for coverage: " + totalClasses);
                        coverage += "\nClasses: "+ CodeCoverage.getAllClassesForScan(scanId);
                        LoggerWrapper.debug(coverage);
                 }
                else
                {
                    LoggerWrapper.info(coverage);
                }

            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return ret;
    }

    public void sendDependencies(long scanId, List<ScaDependency> scaDependencies) {
        try {
            if (connectNetwork) {
                // Dependencies are posted only for a positive scan id; an empty list is still
                // posted as given.
                if (scanId > 0) {
                    String target = getRoot() + "/sca/" + scanId + "/dependencies";
                    try {
                        CxHttpClient client = new CxHttpClient(target, HttpMethod.POST);
                        client.setContentType(ContentType.APP_JSON);
                        client.write(scaDependencies);
                        processResponse(target, client.getStatus());
                    } catch (Exception e) {
                        LoggerWrapper.error("An error occurred while sending API discovery event to URL " + target, e);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Streams the file as application/octet-stream to scans/{scanId}/upload, with the checksum as
     * a query parameter and the file name in Content-Disposition. An opened stream is closed in
     * finally and an error on close is ignored; a missing file throws FileNotFoundException, which
     * is logged.
     */
    public void uploadApplicationZip(File file, long scanId, String zipChecksum) {

        InputStream fileInStream = null;

        try {
            if (connectNetwork) {
                String target = getRoot() + "/scans/" + scanId + "/upload?zipChecksum=" + zipChecksum;
                fileInStream = new FileInputStream(file);

                CxHttpClient client = new CxHttpClient(target, HttpMethod.POST);
                client.setContentType(ContentType.APP_OCTET_STREAM);
                client.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"" );
                client.write(fileInStream);

                processResponse(target, client.getStatus());
            }
        } catch (Exception e) {
            LoggerWrapper.error("An error occurred while uploading project zip to URL in scan" + scanId, e);
        } finally {
            try {
                if (fileInStream != null) {
                    fileInStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Same streaming upload as uploadApplicationZip, sent to projects/{applicationId}/uploadLogs;
     * no checksum is sent.
     */
    public void uploadApplicationLogFiles(File file, long applicationId, long eventId) {

        InputStream fileInStream = null;

        try {
            if (connectNetwork) {
                // eventId is sent as the requestHash query parameter.
                String target = getRoot() + "/projects/" + applicationId + "/uploadLogs?requestHash=" + eventId;
                fileInStream = new FileInputStream(file);

                CxHttpClient client = new CxHttpClient(target, HttpMethod.POST);
                client.setContentType(ContentType.APP_OCTET_STREAM);
                client.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"" );
                client.write(fileInStream);

                processResponse(target, client.getStatus());
            }
        } catch (Exception e) {
            LoggerWrapper.error("An error occurred while uploading project log files to URL in project" + applicationId, e);
        } finally {
            try {
                if (fileInStream != null) {
                    fileInStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public void postApiDiscoveryEvent(long scanId, Set<RestApiEndpoint> restApiEndpoints) {
        try {
            if (connectNetwork) {
                if (scanId > 0) {
                    // Builds scans/{scanId}/apiCoverage under the root; nothing is sent for a scan
                    // id of zero or below.
                    String api = getRoot() + "/" + SCAN_REGISTRATION + "/" + scanId + "/" + API_COVERAGE;
                    try {
                        CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                        client.setContentType(ContentType.APP_JSON);
                        client.write(restApiEndpoints);
                        processResponse(api, client.getStatus());

                        // The debug summary is built after a successful post, one endpoint per
                        // line, whether or not debug logging is enabled. Example: two endpoints
                        // for scan 7 give "[Scan 7] Registered 2 API calls:" followed by two
                        // lines.
                        StringBuilder sb = new StringBuilder(200);
                        sb.append("[Scan ").append(scanId).append("] Registered ").append(restApiEndpoints.size()).append(" API calls:");
                        for (RestApiEndpoint endpoint : restApiEndpoints) {
                            sb.append("\n").append(endpoint.toString());
                        }
                        LoggerWrapper.debug(sb.toString());
                    } catch (Exception e) {
                        LoggerWrapper.error("An error occurred while sending API discovery event to URL " + api, e);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    public void postMicroServiceEvent(ServiceBreadcrumb serviceBreadcrumb) {
        // This line runs before the network check and outside the try, so the breadcrumb is logged
        // even when the network is off, and a null breadcrumb throws to the caller.
        LoggerWrapper.debug("Send to Manager ServiceBreadcrumb " + serviceBreadcrumb.toString());
        try {
            if (connectNetwork) {
                String api = getRoot() + "/" + SERVICE_MAP_REGISTER_BREADCRUMB;
                try {
                    CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                    client.setContentType(ContentType.APP_JSON);
                    client.write(serviceBreadcrumb);
                    processResponse(api, client.getStatus());
                } catch (Exception e) {
                    LoggerWrapper.error("An error occurred while sending service breadcrumb event to URL " + api, e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }
}
