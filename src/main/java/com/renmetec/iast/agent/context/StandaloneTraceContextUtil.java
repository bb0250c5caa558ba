/*
 * Drives scan tracing for standalone applications, whose entry points are aspect join points
 * rather than HTTP requests. handleNewSourceForStandalone records request info and then starts a
 * scan for the current trace context. The first such start per application runs a one-time setup
 * under a lock: scan registration, first-run logging and an asynchronous zip upload. Each started
 * source then gets entry metadata, a thread-counter increment and a class-and-method hash.
 * handleStandaloneRequestEndedIfNeeded decrements that counter and sends the sink's taint data, so
 * starts and ends must pair. Shared state is the cached application name, the factory's
 * isFirstRequestUpdated flag and the factory's current context.
 */
package com.renmetec.iast.agent.context;

import com.renmetec.iast.agent.client.ScanFinishUtil;
import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.dto.ScanRegistrationRequest;
import com.renmetec.iast.agent.events.ScanRegistrator;
import com.renmetec.iast.agent.events.UploadZipRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.utils.ApplicationDetails;
import com.renmetec.iast.agent.utils.EventUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.logger.SLF4JBridgeMessageHandler;
import com.renmetec.iast.common.model.agent.AgentProjectRegistrationRequest;
import com.renmetec.iast.common.model.agent.SinkData;
import com.renmetec.iast.common.model.enums.RequestType;
import com.renmetec.iast.common.utils.IpUtils;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Set;

@SuppressWarnings({"unused", "Duplicates"})
public class StandaloneTraceContextUtil {
    // When this system property is non-empty, it overrides every derived application name.
    public final static String  CX_APP_NAME = "cx.appName";
    private static VersionProjectUtil versionProjectUtil = VersionProjectUtil.getInstance();
    // Serializes the one-time first-trace setup in updateFirstTrace, so concurrent threads cannot
    // register the scan twice.
    private static Object lock = new Object();
    // Null until the first name lookup; after that it is reused for the rest of the process.
    private static String appName = null;

    // Registers the project with the server only when the factory has no id for the name (-1). It
    // does nothing outside standalone contexts, and errors are logged, not thrown.
    public static void registerStandaloneApp(JoinPoint thisJoinPoint){
        if(!TraceContextFactory.getFactory().getContext().standAlone){
            return;
        }
        try {
            ConfigurationSetup.getConfig().getAgentConfig().setAspectsMaxThresholdTime(0);
            String appName = getApplicationName(thisJoinPoint);

            long projectId = TraceContextFactory.getFactory().getApplicationIdByName(appName);
            if (projectId == -1L) {
                // Optional tag and team come from JVM system properties; each is null when absent
                // and is passed through as is.
                String appTag = System.getProperty("cxAppTag");
                String team = System.getProperty("cxTeam");

                AgentProjectRegistrationRequest registrationRequest = AgentProjectRegistrationRequest.builder()
                        .name(appName)
                        .serverIp(HttpUtils.getIp4Address().getHostAddress())
                        .agentVersion(versionProjectUtil.getVersion())
                        .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid())
                        .projectTag(appTag)
                        .team(team)
                        .build();
                RequestHandler.processRegistrationEvent(registrationRequest);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    public static String getApplicationName(){
        return appName;
    }

    // Resolution order is the cx.appName property, then the jar file name of the join point's
    // declaring class, then that class's name. Any exception yields the configured default name
    // instead. The first result is cached, so later join points get the same name.
    private static String getApplicationName(JoinPoint thisJoinPoint) {
        if(appName !=  null)
            return appName;

        String name = System.getProperty(CX_APP_NAME,"");

        try {
            if (name.isEmpty()) {
                Class declaringType = thisJoinPoint.getStaticPart().getSignature().getDeclaringType();
                URL location = declaringType.getProtectionDomain().getCodeSource().getLocation();

                String path = location.getPath();
                // For example, the path /opt/app/my%20app.jar splits to my%20app.jar, loses .jar
                // and decodes to "my app". Backslashes are normalized first so Windows paths split
                // too.
                if (path.endsWith(".jar")) {
                    String[] splitPath = path.replace("\\", "/").split("/");
                    String fileName = splitPath[splitPath.length - 1];
                    name = fileName.replace(".jar", "");
                    name = URLDecoder.decode(name, "UTF-8");
                    LoggerWrapper.debug("StandaloneTraceContextUtil: Getting application name '" + name + "' from jar");
                } else {
                    // Classes not loaded from a jar, such as ones loaded from a classes directory,
                    // fall back to the fully qualified class name.
                    name = declaringType.getName();
                    LoggerWrapper.debug("StandaloneTraceContextUtil: Getting application name '" + name + "' from class name");
                }
            } else {
                LoggerWrapper.debug("StandaloneTraceContextUtil: Getting application name '" + name + "' from " + CX_APP_NAME + " property");
            }
        }
        catch(Exception e){
            name = ConfigurationSetup.getConfig().getAgentConfig().getDefaultApplicationName();
            LoggerWrapper.error("Can't extract application name. Using defaultApplicationName configuration",e);
        }


        appName = name;
        return name;
    }

    // A context whose scan has finished is reset, so a new scan can start on it.
    private static void startStandaloneScan(JoinPoint thisJoinPoint, RequestType requestType) {
        if (ScanFinishUtil.isFinishedScan(TraceContextFactory.getFactory().getContext().scanId)) {
            TraceContextFactory.getFactory().resetContext();
        }

        // A non-null kind means this context was already started, so further sources in the same
        // flow do not restart it.
        if (TraceContextFactory.getFactory().getContext().kind != null) {
            return;
        }

        boolean cond = false;
        String appName = "";
        try {
            AgentConfig config = ConfigurationSetup.getConfig().getAgentConfig();
            appName = getApplicationName(thisJoinPoint);

            // If the config or name lookup throws, cond stays false and no scan is started.
            cond = config.isTrackingMode() && !EventUtils.isExcludedApp(appName);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        if(cond){
            Long scanId = TraceContextFactory.factory.getTracedApplicationScanId(appName);

            // A missing scan id, -1, or a context scan id of 0 counts as a first scan. It clears
            // the flag so that updateFirstTrace runs its setup again.
            boolean dbgFirstScan = scanId == null  || scanId == -1L || TraceContextFactory.factory.getContext().getScanId() == 0L;

            if(dbgFirstScan){
                TraceContextFactory.getFactory().isFirstRequestUpdated = false;
            }

            // updateFirstTrace returns true on every path, so this block runs whenever tracking is
            // on and the app is not excluded.
            if(TraceContextFactory.getFactory().isFirstRequestUpdated || updateFirstTrace(appName,requestType)){
                TraceContext context = TraceContextFactory.getFactory().getContext();
                context.setRequestEntryMetadata(generateRequestEntryMetadata(thisJoinPoint));
                context.setRequestProtocol("Non-Http");
                long projectId = context.getApplicationId();
                // Each started source increments the project's thread counter;
                // handleStandaloneRequestEndedIfNeeded decrements it.
                TraceContextFactory.getFactory().incrementThreadCounter(projectId);
                generateRequestHash(thisJoinPoint.getStaticPart());

            }
        }

    }

    // Entry point for a new data source. It stores the request type with the local IPv4 address,
    // which is empty when the lookup fails, then starts the scan.
    public static void handleNewSourceForStandalone(JoinPoint thisJoinPoint, RequestType requestType) {
        if(!TraceContextFactory.getFactory().getContext().standAlone){
            return;
        }


        String ip = "";
        try {
            ip = IpUtils.getIp4Address().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TraceContextFactory.getFactory().getContext().setRequestInfo(new RequestInfo(requestType, ip));
        handleNewSourceWithoutTrace(thisJoinPoint,requestType);

    }

    public static void handleNewSourceForStandalone(JoinPoint thisJoinPoint) {
        handleNewSourceForStandalone(thisJoinPoint, RequestType.NONE);
    }

    // The hash is computed again after the start attempt, so it reflects this join point even when
    // the start was skipped.
    public static void handleNewSourceWithoutTrace(JoinPoint thisJoinPoint, RequestType requestType){
        startStandaloneScan(thisJoinPoint, requestType);
        generateRequestHash(thisJoinPoint.getStaticPart());
    }

    // Ends a standalone request. Non-standalone contexts and finished scans are skipped, so the
    // counter is not decremented for them.
    public static void handleStandaloneRequestEndedIfNeeded(SinkData sinkDataPojo){
        if(TraceContextFactory.getFactory().getContext().kind == TraceContextKind.STANDALONE){
                if (ScanFinishUtil.isFinishedScan(TraceContextFactory.getFactory().getContext().scanId)) {
                    return;
                }

                long projectId = TraceContextFactory.getFactory().getContext().getApplicationId();
                TraceContextFactory.getFactory().decrementThreadCounter(projectId);

                RequestHandler.sendStandaloneTaintInformation("", "StandAlone", 1, sinkDataPojo);
        }

    }

    // The hash is 31 * hash(class name) + hash(long method signature). For example, a class hash
    // of 2 and a method hash of 5 give 67. Int arithmetic wraps on overflow.
    private static void generateRequestHash(JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        String className = thisEnclosingJoinPointStaticPart.getSourceLocation().getWithinType().getName();
        String methodName = thisEnclosingJoinPointStaticPart.getSignature().toLongString();

        TraceContextFactory.getFactory().getContext().requestHashBasedOnClassAndMethod = (className != null ? 31 *  className.hashCode() : 0) +
                (methodName != null ? methodName.hashCode() : 0);
    }

    // Double-checked on isFirstRequestUpdated: the unlocked check avoids the lock once setup is
    // done. The check under the lock stops a thread that waited from repeating the setup.
    private static boolean updateFirstTrace(String appName, RequestType requestType){
        try{
            TraceContextFactory traceFactory = TraceContextFactory.getFactory();

            if(traceFactory.isFirstRequestUpdated){
                return true;
            }

            synchronized (lock){
                if(traceFactory.isFirstRequestUpdated){
                    return true;
                }

                traceFactory.startTraceContext(null, appName, TraceContextKind.STANDALONE);
                Long scanId = traceFactory.getTracedApplicationScanId(appName);
                long applicationId = traceFactory.getApplicationIdByName(appName);
                // -1 means the server has no scan for this app yet. After ScanRegistrator.send,
                // both ids are read again and copied onto the context.
                if(scanId == -1L) { //insert registration message to scanQueue if needed
                    String scanTag = System.getProperty("cxScanTag");
                    String appTag = System.getProperty("cxAppTag");
                    String team = System.getProperty("cxTeam");
                    ScanRegistrationRequest registrationRequest = ScanRegistrationRequest.builder()
                            .name(appName)
                            .serverIp(IpUtils.getIp4Address().getHostAddress())
                            .relativeUrl(appName)
                            .agentVersion(versionProjectUtil.getVersion())
                            .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid())
                            .scanTag(scanTag)
                            .projectTag(appTag)
                            .team(team)
                            .build();

                    ScanRegistrator.send(registrationRequest);

                    scanId = traceFactory.getTracedApplicationScanId(appName);
                    applicationId = traceFactory.getApplicationIdByName(appName);

                    LoggerWrapper.debug("The project id/scan id - " + applicationId + "/" + scanId);
                    traceFactory.getContext().setScanId(scanId);
                    traceFactory.getContext().setApplicationId(applicationId);
                }

                ApplicationDetails applicationDetails = ServerUtils.getApplicationDetails(appName,null);
                // The weaving count is logged and paths and jars are queued for zip upload only on
                // the app's first run.
                if(traceFactory.isFirstRun(appName)){
                    try{
                        long cnt = SLF4JBridgeMessageHandler.getWeavingCnt();
                        LoggerWrapper.info("Weaving counter for project " + appName+" with scan ID " + scanId + " at the project startup event is " + cnt);
                    }
                    catch (Exception ex)
                    {
                        LoggerWrapper.error(ex);
                    }

                    uploadZipIfNeeded(applicationDetails.getPaths(),applicationDetails.getJars(),scanId);
                }

                // Set only after setup succeeds. If an earlier step throws, the flag stays false
                // and the next source retries the setup.
                traceFactory.isFirstRequestUpdated = true;

                fillRequestInfo(requestType);
            }

        }
        catch (Exception ex){
            LoggerWrapper.error(ex);
        }

        return true;
    }

    private static void fillRequestInfo(RequestType requestType) throws Exception {
        TraceContextFactory.getFactory().getContext().setRequestInfo(new RequestInfo(requestType, IpUtils.getIp4Address().getHostAddress()));
    }

    private static void uploadZipIfNeeded(Set<String> Paths, Set<String> jarPaths, Long scanId) throws IOException {
        // The upload runs on the event executor, so the calling thread does not wait for the
        // zipping.
        EventExecutor.getExecutor().execute(new UploadZipRunner(scanId, Paths, jarPaths));
    }

    // Records the join point's declaring class, source file, line and method name as the lowest
    // request entry. On failure, the metadata is still returned without that entry.
    private static RequestEntryMetadata generateRequestEntryMetadata(JoinPoint thisJoinPoint){
        RequestEntryMetadata requestEntryMetadata = new RequestEntryMetadata();
        try{
            SourceLocation sourceLocation = thisJoinPoint.getStaticPart().getSourceLocation();

            if (requestEntryMetadata != null) {
                requestEntryMetadata.updateLowestRequestEntry(
                        thisJoinPoint.getStaticPart().getSignature().getDeclaringType().getName(),
                        sourceLocation.getFileName(),
                        sourceLocation.getLine(),
                        thisJoinPoint.getStaticPart().getSignature().getName()
                );
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return requestEntryMetadata;
    }


}
