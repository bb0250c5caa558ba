/*
 * Instruments Vert.x HTTP server code, when called from outside the Vert.x packages, to follow
 * each request from its creation to its response. When a request is created or begins, it starts
 * or continues a trace for the application, registers a scan when none exists, queues an upload of
 * application paths on first run, and stores a response-to-request entry in
 * VertxUtils.serverResponseMap. String writes to the response are propagated into the writer
 * tracker. Each end() variant then looks the request up again, builds its RequestInfo with the
 * tracked response body, runs sink propagation on that body and sends the taint information. Every
 * advice skips its work when returnImmediately is set and records its elapsed time.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.context.TraceContextKind;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.dto.ScanRegistrationRequest;
import com.renmetec.iast.agent.events.ScanRegistrator;
import com.renmetec.iast.agent.events.UploadZipRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.ApplicationDetails;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.logger.SLF4JBridgeMessageHandler;
import com.renmetec.iast.agent.utils.vertx.VertxUtils;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Aspect
public class VertxHttpAspect {
    // -------------------general---------------- //

    @After(value = "(target(response) && (args(chunk, ..) && (call(public io.vertx.core.http.HttpServerResponse io.vertx.core.http.HttpServerResponse+.write(String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*))))))", argNames = "response,chunk")
    public void afterHttpServerResponseWrite(HttpServerResponse response, String chunk, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Timing starts before the returnImmediately check, so the finally block records a
        // statistic even when the advice returns early.
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Only non-null string chunks are appended to the tracked output of this response; a
            // null chunk still counts toward the timing.
            if (chunk != null)
                TrackerUtils.getWriterPropagator().propagateAppend(response, chunk,
                        thisJoinPoint, thisEnclosingJoinPointStaticPart, null);
        } catch (Exception e) {
            // Errors are logged rather than thrown, so the instrumented write call is not
            // disturbed.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerResponse.write", System.nanoTime() - startTime);
        }
    }

    /**
     * Unlike the write advice, this pointcut has no shouldTrace() condition, so it matches
     * end(String, ...) calls on any thread outside the Vert.x packages.
     */
    @After(value = "(args(chunk, ..) && (target(targetObject) && (call(public void io.vertx.core.http.HttpServerResponse+.end(java.lang.String, ..)) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))))", argNames = "targetObject,chunk")
    public void afterHttpServerResponseEndString(HttpServerResponse targetObject, String chunk, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            if (chunk != null)
                TrackerUtils.getWriterPropagator().propagateAppend(targetObject, chunk,
                        thisJoinPoint, thisEnclosingJoinPointStaticPart, null);
            // The final chunk is propagated before the end handling, which then reads the tracked
            // response body for this response.
            handleRequestEnded(targetObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerResponse.end", System.nanoTime() - startTime);
        }
    }

    /**
     * Matches end(Buffer) only; the buffer content itself is not propagated here, and only the end
     * handling runs.
     */
    @After(value = "(args(chunk) && (target(targetObject) && (call(public void io.vertx.core.http.HttpServerResponse+.end(io.vertx.core.buffer.Buffer)) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*)))))", argNames = "targetObject,chunk")
    public void afterHttpServerResponseEndBuffer(HttpServerResponse targetObject, Buffer chunk, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            handleRequestEnded(targetObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerResponse.end", System.nanoTime() - startTime);
        }
    }

    @After(value = "(target(targetObject) && (call(public void io.vertx.core.http.HttpServerResponse+.end()) && (!within(io.vertx.core..*) && !within(io.vertx.ext.web..*))))", argNames = "targetObject")
    public void afterHttpServerResponseEnd(HttpServerResponse targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            handleRequestEnded(targetObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("HttpServerResponse.end", System.nanoTime() - startTime);
        }
    }


    /**
     * Consumes the response-to-request entry put when the request was constructed or began.
     * Because it is removed, the entry is used at most once per response.
     */
    public void handleRequestEnded(HttpServerResponse targetObject, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Removing the entry keeps serverResponseMap from growing with finished responses, and a
        // repeated end() on the same response finds no entry.
        HttpServerRequest httpServerRequest = VertxUtils.serverResponseMap.remove(targetObject);

        // The request info is built from the stored request, this response and the current trace
        // context, and is then set on that context.
        RequestInfo requestInfo = VertxUtils.getRequestInfo(httpServerRequest,targetObject,TraceContextFactory.getFactory().getContext());

        TraceContextFactory.factory.getContext().setRequestInfo(requestInfo);
        // Takes a copy of the writer tracker's text for this response, which becomes the response
        // body in the request info and the input to sink propagation.
        StringBuilder responseBody = TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(targetObject);
        requestInfo.setResponseBody(responseBody.toString());

        // A routing-based request hash stored for this response is moved into the context and
        // removed, so it applies to one request only.
        if(VertxUtils.requestHashBasedOnRouting.containsKey(targetObject) ){
            int requestHash = VertxUtils.requestHashBasedOnRouting.remove(targetObject);
            TraceContextFactory.factory.getContext().requestHashBasedOnClassAndMethod = requestHash;
        }
        propagateXSSData(responseBody, joinPoint, enclosingStaticPart);
        // Runs after sink propagation, whose own errors are caught, and reports the response
        // Content-Type header and status code.
        RequestHandler.sendTaintInformation("",
                targetObject.headers().get(HttpHeaders.CONTENT_TYPE), targetObject.getStatusCode());

    }
    private void propagateXSSData(StringBuilder responseBody,
                                  JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {

        try {
            // Invocation data is built from the join points and the body text, and the body
            // builder is then propagated as a sink.
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, responseBody.toString(), null, null, true);
            new TaintSinkPropagation().propagateSink(responseBody, changeOrigin, false, false);
        }
        catch (Exception e) {
            // Failures are logged here, so handleRequestEnded still goes on to send the taint
            // information.
            LoggerWrapper.error(e);
        }
    }
    private static final char EQUAL = '=';
    private static final char PARAM_AND = '&';


    /**
     * From Vert.x 3.6 the request's constructor has no response: it is made when the request
     * begins, so the request is handled there.
     */
    @AfterReturning(value = "target(request) && execution(void io.vertx.core.http.impl.HttpServerRequestImpl.handleBegin())", argNames = "request")
    public void afterHttpServerRequestBegin(HttpServerRequest request, JoinPoint thisJoinPoint) {
        // Delegating to the constructor advice gives both Vert.x versions the same trace setup.
        afterReturningHttpServerRequestNew(request, thisJoinPoint);
    }

    /**
     * Runs after each HttpServerRequestImpl construction with its response (up to Vert.x 3.5), with
     * no within() exclusion. It starts or continues a trace, registers a scan when needed, and links
     * the response to its request.
     */
    @AfterReturning(value = "call(io.vertx.core.http.impl.HttpServerRequestImpl.new(*, *, io.vertx.core.http.HttpServerResponse))", returning = "returnObject", argNames = "returnObject")
    public void afterReturningHttpServerRequestNew(HttpServerRequest returnObject, JoinPoint thisJoinPoint) {

        long startTime = System.nanoTime();
        try {

            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory traceFactory = TraceContextFactory.getFactory();
            String appName;
            // A thread that is not yet tracing gets a new HTTP trace context for the request URI,
            // with the application name looked up by the current thread id.
            if(!traceFactory.getContext().shouldTrace) {
                appName = VertxUtils.vertApplications.get(Thread.currentThread().getId());

                traceFactory.startTraceContext(returnObject.uri(), appName, TraceContextKind.HTTP);
                RequestEntryMetadata  requestEntryMetadata = TraceContextFactory.factory.appToRequestEntryMetadataMap.get(appName);
                // Stored metadata for the application is copied only when the new context has
                // none; in every other case, including when the context already has metadata, an
                // error is logged.
                if(requestEntryMetadata!=null && traceFactory.getContext().getRequestEntryMetadata() == null) {

                    TraceContextFactory.factory.getContext().setRequestEntryMetadata(requestEntryMetadata);
                }
                else{
                    LoggerWrapper.error("requestEntryMetadata is NULL");
                }


                // A newly started trace context always registers a new scan.
                startNewScan(appName);
            }

            else{
                appName = traceFactory.getContext().getApplicationName();

                Long scanId = traceFactory.getTracedApplicationScanId(appName);
                // A scan id of -1 means the application has no scan yet, so one is registered
                // before the request state is reset.
                if (scanId == -1 ){
                    startNewScan(appName);
                }
                // Each new request on a tracing thread gets a fresh request id, URL and sink list,
                // and its context becomes the global one that the event bus hands on.
                traceFactory.getContext().setRequestId(traceFactory.generateNewRequestId());
                traceFactory.getContext().setRequestSinkData(new ArrayList<>());
                traceFactory.globalTraceContext = traceFactory.getContext();
                traceFactory.getContext().setRequestURL(returnObject.uri());
            }

            // Application details are gathered for every request; a Vertx directory under
            // java.io.tmpdir, when it exists, is added to them as a jar path.
            ApplicationDetails applicationDetails = ServerUtils.getApplicationDetails(appName,"");
            File file = new File(System.getProperty("java.io.tmpdir") + File.separator+"Vertx");
            if(file.exists()){
                applicationDetails.addJar(file.getAbsolutePath());
            }

            // On the application's first run, the weaving counter is logged and an upload of the
            // application's paths and jars for the current scan id is queued on the event
            // executor.
            if (traceFactory.isFirstRun(appName)) {
                try{
                    long cnt = SLF4JBridgeMessageHandler.getWeavingCnt();
                    LoggerWrapper.info(
                            "Weaving counter for project "+appName+" with scan ID "+
                                    traceFactory.getContext().getScanId()+" at the project startup event is " + cnt

                    );
                }catch (Exception exception){
                    LoggerWrapper.error(exception);
                }
                EventExecutor.getExecutor().execute(new UploadZipRunner(traceFactory.getContext().getScanId(), applicationDetails.getPaths(), applicationDetails.getJars()));
            }

            // handleRequestEnded later removes this entry.
            VertxUtils.serverResponseMap.put(returnObject.response(),returnObject);
            TraceContextFactory.getFactory().getContext().responseObject=returnObject.response();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Both request entry points record their time under the constructor statistic name.
            TraceContextFactory.container.get().addAspectStatistic("HttpServerRequestImpl.new", System.nanoTime() - startTime);
        }
    }

    /**
     * An IOException thrown here reaches the request advice, which logs it and skips the rest of
     * its setup, including the response-to-request entry.
     */
    private void startNewScan(String appName) throws IOException {
        TraceContextFactory traceFactory = TraceContextFactory.getFactory();
        // Unset system properties yield null, and those nulls go into the registration as they
        // are.
        String scanTag = System.getProperty("cxScanTag");
        String appTag = System.getProperty("cxAppTag");
        String team = System.getProperty("cxTeam");
        // The registration carries the application name, this host's IPv4 address, the agent port,
        // an empty relative URL, the agent version and UUID, and the optional tags and team.
        ScanRegistrationRequest registrationRequest = ScanRegistrationRequest.builder()
                .name(appName)
                .serverIp(HttpUtils.getIp4Address().getHostAddress())
                .serverPort(traceFactory.agentPort)
                .relativeUrl("")
                .agentVersion(VersionProjectUtil.getInstance().getVersion())
                .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid())
                .scanTag(scanTag)
                .projectTag(appTag)
                .team(team)
                .build();


        // The scan and application ids are read back from the factory only after the registration
        // is sent.
        ScanRegistrator.send(registrationRequest);

        Long scanId = traceFactory.getTracedApplicationScanId(appName);
        Long applicationId = traceFactory.getApplicationIdByScanId(scanId);

        traceFactory.getContext().setScanId(scanId);
        // A missing application id is stored as -1.
        traceFactory.getContext().setApplicationId(applicationId != null ? applicationId : -1);
        traceFactory.sendInitialApiDiscoveryEvent(traceFactory.getApplicationIdByName(appName),scanId);

       LoggerWrapper.debug("*** Register project (if needed) and start a new can. ***\n" + registrationRequest.toString() + "\nApplication id/scan id - " + applicationId + "/" + scanId);
    }

    /**
     * Copies header entries into a map, lowercasing keys when asked; for duplicate names the later
     * entry wins, because put overwrites.
     */
    public static Map<String, String> getHeadersInfo(MultiMap entries, boolean isLowerCase) {
        List<Map.Entry<String, String>> headersEntries = entries.entries();
        Map<String, String> headersMap = new HashMap<>();
        // Caps the copy at 1000 entries: the counter drops after each put and the loop stops at
        // zero, so with 1500 entries only the first 1000 are processed.
        int cnt = 1000;
        for (Map.Entry<String, String> entry : headersEntries) {
            headersMap.put(isLowerCase ? entry.getKey().toLowerCase() : entry.getKey(), entry.getValue());
            cnt--;
            if (cnt == 0)
                break;

        }
        return headersMap;
    }

    public final static boolean ifShouldTrace(HttpServerResponse response, String chunk) {
        // The answer comes from the current thread's trace context flag alone.
        return TraceContextFactory.container.get().shouldTrace;
    }
}
