/*
 * Intercepts servlet, filter, filter-chain and JSP service calls so that one trace context per
 * thread follows an HTTP request from its first intercepted entry to the return of that entry.
 * Each before advice checks the thread's TraceContext. If tracing is already on, it only refines
 * the recorded entry point. Otherwise updateFirstTrace builds the relative URL, starts the
 * context, registers the application for a scan when it has no scan id yet, queues the file upload
 * on first run and sets up breadcrumb state. In their finally blocks the before advices raise a
 * chain counter and a per-application thread counter whenever a scan id exists, and the after
 * advices lower both. Only when isFirstFilterChain passes after that decrement do the after
 * advices wrap request and response, report through handleRequestEnded and reset the context.
 */
package com.renmetec.iast.agent.aspects.original.servlets;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.context.TraceContextKind;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.dto.ScanRegistrationRequest;
import com.renmetec.iast.agent.events.ScanRegistrator;
import com.renmetec.iast.agent.events.UploadZipRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.utils.ApplicationDetails;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.CsvStatisticsWriter;
import com.renmetec.iast.agent.utils.EventUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.RequestStatisticsMessageBuilder;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.debug.DebugUtility;
import com.renmetec.iast.agent.utils.http.AgentHttpServletRequestWrapper;
import com.renmetec.iast.agent.utils.http.AgentHttpServletResponseWrapper;
import com.renmetec.iast.agent.utils.http.HttpVulnerabilitiesPropagateSinks;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.logger.SLF4JBridgeMessageHandler;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.Media;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaMetaDataType;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaType;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

import java.util.List;
import java.util.Set;

@Aspect
public class HttpServletAspect {
    /**
     * Supplies agentVersion for scan registration. It is null when VersionProjectUtil.getInstance
     * threw during class initialization.
     */
    private static final VersionProjectUtil versionApplicationUtil;

    static {
        // A local is used so that the final field is assigned exactly once, in the finally block,
        // even when getInstance or postClinit throws.
        VersionProjectUtil versionUtils = null;
        try {
            versionUtils = VersionProjectUtil.getInstance();
            // Creates the singleton that aspectOf returns. If this or getInstance throws, the
            // instance stays null and the Throwable is kept for the exception aspectOf raises.
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        } finally {
            versionApplicationUtil = versionUtils;
        }
    }

    /**
     * Matches execution of service and of the
     * doGet/doPost/doTrace/doDelete/doPut/doOptions/doHead/doDispatch/doService methods on any
     * Servlet subtype. All of them are void methods taking a request and a response, so the
     * advices can read args[0] and args[1].
     */
    @Pointcut("execution(void javax.servlet.Servlet+.service(javax.servlet.ServletRequest, javax.servlet.ServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doTrace(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doOptions(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doHead(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doDispatch(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))" +
            " || execution(void javax.servlet.Servlet+.doService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))")
    void recordServletRequests() {
    }

    /**
     * Matches FilterChain.doFilter on any implementation. Every step through a chain is its own
     * join point, so the before/after counters nest once per step.
     */
    @Pointcut(value = "execution(void javax.servlet.FilterChain+.doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse))")
    void recordFilterChain() {
    }

    /**
     * Matches Filter.doFilter. The third argument, the chain, is ignored by the advices, which
     * only read the first two arguments.
     */
    @Pointcut(value = "execution(void javax.servlet.Filter+.doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain))")
    void recordFilter() {
    }

    /**
     * Matches the _jspService method of JSP page classes. Its advices are separate because they
     * report under their own statistic keys.
     */
    @Pointcut("execution(void javax.servlet.jsp.HttpJspPage+._jspService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))")
    void recordJSPRequests() {
    }


    /**
     * Called when the thread is already tracing. It overwrites the stored request entry with this
     * join point's declaring type, source file, line and enclosing method name, so the entry moves
     * down to the latest intercepted call. It stops moving once the metadata reports a definite
     * application entry. Errors are only logged.
     */
    private static void updateShouldTrace(JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            TraceContext context = TraceContextFactory.getFactory().getContext();
            RequestEntryMetadata requestEntryMetadata = context.getRequestEntryMetadata();
            SourceLocation sourceLocation = thisJoinPointStaticPart.getSourceLocation();
            // The metadata is null when updateFirstTrace failed to record it, and in that case
            // nothing is updated.
            if (requestEntryMetadata != null && !requestEntryMetadata.foundDefiniteApplicationLowestRequestEntry())
                requestEntryMetadata.updateLowestRequestEntry(thisJoinPointStaticPart.getSignature().getDeclaringType().getName(), sourceLocation.getFileName(),
                        sourceLocation.getLine(), thisEnclosingJoinPointStaticPart.getSignature().getName());

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Starts tracing for a request on a thread that is not yet tracing. It returns the URL
     * relative to the context path, with the query string, or "" when any step throws. Request
     * methods are called through reflection because the request is held only as Object.
     */
    private String updateFirstTrace(Object req, Object resp, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            String contextPath = (String) ReflectUtils.invokeMethod(req.getClass(), "getContextPath", new Class[]{}, req);
            int ctxLength = contextPath.length();
            String requestURI = (String) ReflectUtils.invokeMethod(req.getClass(), "getRequestURI", new Class[]{}, req);
            int uriLength = requestURI.length();
            // The context path is clamped so substring cannot fail. For example, context "/shop"
            // (5 chars) and URI "/shop/cart" give "/cart". If the context path were longer than
            // the URI, the result is the empty string.
            if (ctxLength < 0 || ctxLength > uriLength)
                ctxLength = uriLength;
            String requestURL = requestURI.substring(ctxLength);
            String queryString = (String) ReflectUtils.invokeMethod(req.getClass(), "getQueryString", new Class[]{}, req);
            // Appends the query when present, for example "/cart" with "id=3" becomes
            // "/cart?id=3". A null query string leaves the URL unchanged.
            if (queryString != null)
                requestURL += "?" + queryString;
            String appName = getApplicationContextName(req);
            TraceContextFactory traceFactory = TraceContextFactory.getFactory();
            // The context is started before the scan id lookup, so the getContext calls that
            // follow act on this request's context.
            traceFactory.startTraceContext(requestURL, appName, TraceContextKind.HTTP);
            long scanId = traceFactory.getTracedApplicationScanId(appName);

            try {
                TraceContext traceContext = TraceContextFactory.getFactory().getContext();
                LoggerWrapper.info("Request ID: " + traceContext.getRequestId() + ", " + "Entering URL: " + requestURL + " ");
            }
            catch (Exception e) {
                LoggerWrapper.error(e);
            }

            // A scan id of -1 means the factory has no scan for this application name yet.
            // Registration is then done inline on this request's thread.
            if (scanId == -1) {// its a first trace for this apps
                int serverPort = (int) ReflectUtils.invokeMethod(req.getClass(), "getServerPort", new Class[]{}, req);

                //register agent port
                if (TraceContextFactory.getFactory().agentPort == -1)
                    TraceContextFactory.getFactory().agentPort = serverPort;

                // These system properties may be absent. Null values are passed into the
                // registration unchanged.
                String scanTag = System.getProperty("cxScanTag");
                String appTag = System.getProperty("cxAppTag");
                String team = System.getProperty("cxTeam");
                ScanRegistrationRequest registrationRequest = ScanRegistrationRequest
                        .builder()
                        .name(appName)
                        .serverIp(HttpUtils.getIp4Address().getHostAddress())
                        .serverPort(serverPort)
                        .relativeUrl(appName)
                        .agentVersion(versionApplicationUtil.getVersion())
                        .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid())
                        .scanTag(scanTag)
                        .team(team)
                        .projectTag(appTag)
                        .build();
                // After sending, the scan id is read again from the factory and copied into the
                // context together with the application id. The initial API discovery event uses
                // both ids.
                ScanRegistrator.send(registrationRequest);
                scanId = traceFactory.getTracedApplicationScanId(appName);
                traceFactory.getContext().setScanId(scanId);
                long applicationId = traceFactory.getApplicationIdByName(appName);
                traceFactory.getContext().setApplicationId(applicationId);
                traceFactory.sendInitialApiDiscoveryEvent(applicationId, scanId);
                LoggerWrapper.debug("The project id/scan id - " + applicationId + "/" + scanId);
            }
            // On the application's first run, its paths and jars are collected and an upload is
            // queued. The weaving counter is logged separately so that a failure there cannot
            // block the upload.
            if (traceFactory.isFirstRun(appName)) {
                ApplicationDetails applicationDetails = getApplicationDetails(req);
                try {
                    long cnt = SLF4JBridgeMessageHandler.getWeavingCnt();
                    LoggerWrapper.info("Weaving counter for project " + appName + " with scan ID " + scanId + " at the project startup event is " + cnt);
                }
                catch (Exception e) {
                    LoggerWrapper.error(e);
                }
                uploadZipIfNeeded(applicationDetails.getPaths(), applicationDetails.getJars(), scanId);

            }

            // record the request entry details (for example: 'com.example.MyServlet.doGet(MyServlet.java:26)')
            try {
                // Records the first entry point. Later nested entries on the same thread refine it
                // through updateShouldTrace.
                SourceLocation sourceLocation = thisJoinPointStaticPart.getSourceLocation();
                traceFactory.getContext().setRequestEntryMetadata(
                        new RequestEntryMetadata(
                                thisJoinPointStaticPart.getSignature().getDeclaringType().getName(),
                                sourceLocation.getFileName(),
                                sourceLocation.getLine(),
                                thisEnclosingJoinPointStaticPart.getSignature().getName()));
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

            // Runs inside the outer try, so an exception here, for example a non-numeric sequence
            // header, makes this method return "" even though the context is already started.
            handleMicroServiceContext(req);

            return requestURL;

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return "";
    }


    /**
     * Sets up breadcrumb state for calls between services when that option is on. Method and full
     * URL are stored as HTTP media metadata. The flow is either continued from the incoming
     * headers or started fresh.
     */
    private void handleMicroServiceContext(Object req) {
        if (!ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
            //microService capability is disabled
            return;
        }
        TraceContext traceContext = TraceContextFactory.getFactory().getContext();
        Object uuid = ReflectUtils.invokeMethod(req.getClass(), "getHeader", new Class[]{String.class}, req, ServiceBreadcrumb.CX_UUID);
        Object sequence = ReflectUtils.invokeMethod(req.getClass(), "getHeader", new Class[]{String.class}, req, ServiceBreadcrumb.CX_SEQUENCE);
        Media media = new Media(MediaType.HTTP);
        Object url = ReflectUtils.invokeMethod(req.getClass(), "getRequestURL", new Class[]{}, req);
        String method = (String) ReflectUtils.invokeMethod(req.getClass(), "getMethod", new Class[]{}, req);

        media.addSinkMetaData(MediaMetaDataType.HTTP_METHOD, method);
        media.addSinkMetaData(MediaMetaDataType.HTTP_URL, url.toString());
        if (null != uuid) {
            //this is a request from other service -> we should restore data
            long seqLong = 0;

            if (null != sequence) {
                seqLong = Long.parseLong(sequence.toString());
            }
            traceContext.setServiceBreadcrumbFromSourceEvent(media, uuid.toString(), seqLong + 1);
            // removeHeaders is called through reflection for both breadcrumb headers, after their
            // values have been read into the context.
            ReflectUtils.invokeMethod(req.getClass(), "removeHeaders", new Class[]{String.class}, req, ServiceBreadcrumb.CX_UUID);
            ReflectUtils.invokeMethod(req.getClass(), "removeHeaders", new Class[]{String.class}, req, ServiceBreadcrumb.CX_SEQUENCE);

        } else {
            //it is a first service in the chain because uuid does not exist on the header
            traceContext.startNewServiceBreadcrumbFlow(media);
        }
    }

    /**
     * The UploadZipRunner is handed to the shared EventExecutor rather than run inline. The
     * caller's isFirstRun check decides whether this is reached.
     */
    private static void uploadZipIfNeeded(Set<String> paths, Set<String> jarPaths, Long scanId) {
        EventExecutor.getExecutor().execute(
                new UploadZipRunner(scanId, paths, jarPaths));

    }

    /**
     * Runs before every matched servlet, filter and chain call, and may be entered several times
     * for one request as filters nest. The finally block runs on every path, including the early
     * returns, so the counters move even when the advice leaves early.
     */
    @Before("(recordServletRequests() ||  recordFilter() || recordFilterChain())")
    public void beforeServletOrFilter(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Early returns skip the statistic at the end of this method, although the finally block
        // still runs.
        long startTime = System.nanoTime();
        try {
            // With returnImmediately set, the advice does no tracing work, but the finally block
            // can still raise the counters.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            Object[] signatureArgs = thisJoinPoint.getArgs();
            Object request = signatureArgs[0];
            Object response = signatureArgs[1];
            boolean cond;

            boolean shouldTrace = false;
            boolean maxTraceTimeExceeded = false;

            try {
                // The servlet interfaces are checked by name through reflection. If the check
                // itself throws, cond becomes false and the call is treated as HTTP.
                cond = (!ReflectUtils.getAllInterfaces(request.getClass()).contains("javax.servlet.http.HttpServletRequest") || !ReflectUtils.getAllInterfaces(response.getClass()).contains("javax.servlet.http.HttpServletResponse"));
            } catch (Exception e) {
                LoggerWrapper.error(e);
                cond = false;
            }

            if (cond) {
                try {
                    //we do support only http
                    LoggerWrapper.error("request and/or response are not of type HttpServletRequest/response so we do not track them as they are not supported");
                    return;
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                    return;
                }
            }

            Object req = null, resp = null;
            AgentConfig config = null;

            try {
                req = request;
                resp = response;
                config = ConfigurationSetup.getConfig().getAgentConfig();
                // If these calls throw, both flags stay false and the advice takes the first-trace
                // branch.
                shouldTrace = TraceContextFactory.getFactory().getContext().shouldTrace();
                maxTraceTimeExceeded = TraceContextFactory.getFactory().getContext().isMaxAspectTimeExceeded();
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

            // When the thread is already tracing or over its time budget, this is a nested entry
            // and only the entry metadata is refined.
            if (shouldTrace || maxTraceTimeExceeded) {// this is not new request context thread started already
                try {
                    updateShouldTrace(thisEnclosingJoinPointStaticPart, thisJoinPointStaticPart);
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }

            } else {// context not started (not traced) -> the thread should be on first trace
                try {
                    // config is still null if the earlier lookup failed. The resulting exception
                    // is caught and tracing is not started.
                    cond = config.isTrackingMode() && !EventUtils.isExcludedApp(getApplicationContextName(req));
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                    cond = false;
                }

                if (cond) {
                    try {
                        // The URL returned, "" on failure, is saved so the after advice can pass
                        // it to DebugUtility when the request ends.
                        String initialRequestURL = updateFirstTrace(req, resp, thisEnclosingJoinPointStaticPart, thisJoinPointStaticPart);
                        TraceContextFactory.getFactory().getContext().setInitialRequestURL(initialRequestURL);
                        HttpUtils.updateRequestProtocol(req);
                    } catch (Exception e) {
                        LoggerWrapper.error(e);
                    }
                }
            }
        } finally {
            try {
                TraceContext context = TraceContextFactory.getFactory().getContext();

                // scan id -1: the application is not registered, so this thread is not traced
                Long scanId = TraceContextFactory.getFactory().getTracedApplicationScanId(context.getApplicationName());
                // Without a scan id for the context's application, tracing is switched off for
                // this thread and the counters are left alone.
                if (scanId == -1) {
                    context.shouldTrace = false;
                } else {
                    long applicationId = TraceContextFactory.getFactory().getContext().getApplicationId();

                    // This increment is paired with filterChainCounterDown in the after advice.
                    // That pairing is what lets isFirstFilterChain recognise the outermost return.
                    TraceContextFactory.getFactory().getContext().filterChainCounterUp();
                    TraceContextFactory.getFactory().incrementThreadCounter(applicationId);
                }
            }
            catch (Exception e) {
                LoggerWrapper.error(e);
            }
        }

        // The time spent in this advice is recorded under its own key. printRequestStatistics
        // later ranks these timings.
        TraceContextFactory.getFactory().getContext().addAspectStatistic("HttpServletAspect_recordServletRequests_01", System.nanoTime() - startTime);
    }

    //method - servlet aspect
    @After("(recordServletRequests() ||  recordFilter() || recordFilterChain())")
    public void afterServletOrFilter(JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            Object[] signatureArgs = thisJoinPoint.getArgs();
            Object request = signatureArgs[0];
            Object response = signatureArgs[1];

            // Both counters are lowered before the outermost check, so each nested return unwinds
            // exactly one level.
            long applicationId = TraceContextFactory.getFactory().getContext().getApplicationId();
            TraceContextFactory.getFactory().getContext().filterChainCounterDown();
            TraceContextFactory.getFactory().decrementThreadCounter(applicationId);

            // Nested returns stop here. Only the outermost one goes on to reporting.
            if (!TraceContextFactory.getFactory().getContext().isFirstFilterChain()) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);

            boolean shouldTrace = false;
            boolean maxTraceTimeExceeded = false;

            try {
                // Eligibility is worked out again from tracking mode and the excluded-app list,
                // not from the context flag. An ineligible request returns after recording its
                // statistic, without reporting or resetting.
                shouldTrace = ConfigurationSetup.getConfig().getAgentConfig().isTrackingMode() && !(EventUtils.isExcludedApp(getApplicationContextName(request)));
                maxTraceTimeExceeded = TraceContextFactory.getFactory().getContext().isMaxAspectTimeExceeded();
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

            if (!shouldTrace) {
                TraceContextFactory.getFactory().getContext().addAspectStatistic("HttpServletAspect_recordServletRequests_02", System.nanoTime() - startTime);
                return;
            }

            Object req = null, resp = null;
            AgentHttpServletResponseWrapper servletRespWrapper = null;
            AgentHttpServletRequestWrapper reqWrapper = null;

            try {
                req = request;
                resp = response;
                shouldTrace = TraceContextFactory.getFactory().getContext().shouldTrace();
                if (shouldTrace || maxTraceTimeExceeded) {
                    // The response wrapper is null if building it threw. Building the request
                    // wrapper can also fail, which leaves reqWrapper null and skips vulnerability
                    // extraction later.
                    servletRespWrapper = handleResponseWrapper(resp);
                    reqWrapper = new AgentHttpServletRequestWrapper(req);
                }
            } catch (Exception e) {
                LoggerWrapper.error(e);
            } finally {
                // the request ends here whether or not it was traced, and only a traced one (not
                // one of the notTracedURLs) is reported
                try {
                    // The initial URL is read and the thread's flag cleared before reporting. The
                    // context is reset only afterwards, so handleRequestEnded still sees this
                    // request's data.
                    String initialRequestURL = TraceContextFactory.getFactory().getContext().getInitialRequestURL();
                    TraceContextFactory.container.get().shouldTrace = false;
                    if (shouldTrace || maxTraceTimeExceeded)
                        handleRequestEnded(resp, reqWrapper, servletRespWrapper, thisJoinPoint, thisEnclosingJoinPointStaticPart, initialRequestURL);
                    TraceContextFactory.getFactory().getContext().addAspectStatistic("HttpServletAspect_recordServletRequests_02", System.nanoTime() - startTime);
                    // Clears the per-thread context so the next request on a pooled thread begins
                    // with a fresh first trace.
                    TraceContextFactory.getFactory().resetContext();
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    //jsp aspect
    @Before("recordJSPRequests()")
    public void beforeJspService(JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            Object[] signatureArgs = thisJoinPoint.getArgs();
            Object request = signatureArgs[0];
            Object response = signatureArgs[1];
            boolean cond = false;

            boolean shouldTrace = false;
            boolean maxTraceTimeExceeded = false;

            if (cond) {
                try {
                    //we do support only http
                    LoggerWrapper.error("request and/or response are not of type HttpServletRequest/response so we do not track them as they are not supported");

                    return;
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                    return;
                }
            }

            Object req = null, resp = null;

            AgentConfig config = null;

            try {
                req = request;
                resp = response;
                config = ConfigurationSetup.getConfig().getAgentConfig();
                shouldTrace = TraceContextFactory.getFactory().getContext().shouldTrace();
                maxTraceTimeExceeded = TraceContextFactory.getFactory().getContext().isMaxAspectTimeExceeded();
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

            if (shouldTrace || maxTraceTimeExceeded) {// this is not new request context thread started already
                try {
                    updateShouldTrace(thisEnclosingJoinPointStaticPart, thisJoinPointStaticPart);
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            } else {// context not started (not traced) -> the thread should be on first trace
                try {
                    cond = config.isTrackingMode() && !EventUtils.isExcludedApp(getApplicationContextName(req));
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                    cond = false;
                }

                if (cond) {
                    try {
                        // Starts the trace context from a JSP entry when no servlet or filter
                        // started one earlier on this thread.
                        String initialRequestURL = updateFirstTrace(req, resp, thisEnclosingJoinPointStaticPart, thisJoinPointStaticPart);
                        TraceContextFactory.getFactory().getContext().setInitialRequestURL(initialRequestURL);
                        HttpUtils.updateRequestProtocol(req);
                        shouldTrace = TraceContextFactory.getFactory().getContext().shouldTrace();
                    } catch (Exception e) {
                        LoggerWrapper.error(e);
                    }
                }
            }
        } finally {
            try {
                TraceContext context = TraceContextFactory.getFactory().getContext();

                // scan id -1: the application is not registered, so this thread is not traced
                Long scanId = TraceContextFactory.getFactory().getTracedApplicationScanId(context.getApplicationName());
                // As in the servlet advice, an unregistered application turns tracing off instead
                // of raising the counters.
                if (scanId == -1) {
                    context.shouldTrace = false;
                } else {
                    long applicationId = TraceContextFactory.getFactory().getContext().getApplicationId();

                    TraceContextFactory.getFactory().getContext().filterChainCounterUp();
                    TraceContextFactory.getFactory().incrementThreadCounter(applicationId);
                }
            }
            catch (Exception e) {
                LoggerWrapper.error(e);
            }
        }

        // Records JSP before-advice time under its own statistic key.
        TraceContextFactory.getFactory().getContext().addAspectStatistic("HttpServletAspect_recordJSPRequests_01", System.nanoTime() - startTime);
    }

    //jsp aspect
    @After("recordJSPRequests()")
    public void afterJspService(JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            Object[] signatureArgs = thisJoinPoint.getArgs();
            Object request = signatureArgs[0];
            Object response = signatureArgs[1];

            long applicationId = TraceContextFactory.getFactory().getContext().getApplicationId();
            TraceContextFactory.getFactory().getContext().filterChainCounterDown();
            TraceContextFactory.getFactory().decrementThreadCounter(applicationId);

            // Nested JSP returns stop after lowering the counters, just like servlet returns.
            if (!TraceContextFactory.getFactory().getContext().isFirstFilterChain()) {
                return;
            }

            boolean shouldTrace = false;
            boolean maxTraceTimeExceeded = false;

            try {
                shouldTrace = ConfigurationSetup.getConfig().getAgentConfig().isTrackingMode() && !(EventUtils.isExcludedApp(getApplicationContextName(request)));
                maxTraceTimeExceeded = TraceContextFactory.getFactory().getContext().isMaxAspectTimeExceeded();
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

            if (!shouldTrace) {
                TraceContextFactory.getFactory().getContext().addAspectStatistic("HttpServletAspect_recordJSPRequests_02", System.nanoTime() - startTime);
                return;
            }

            try {
                shouldTrace = TraceContextFactory.getFactory().getContext().shouldTrace();
                if (shouldTrace || maxTraceTimeExceeded) {
                    AgentHttpServletResponseWrapper servletRespWrapper = null;
                    AgentHttpServletRequestWrapper reqWrapper = null;
                    servletRespWrapper = handleResponseWrapper(response);
                    reqWrapper = new AgentHttpServletRequestWrapper(request);
                    String initialRequestURL = TraceContextFactory.getFactory().getContext().getInitialRequestURL();
                    // The flag is cleared on the thread's container context before reporting, and
                    // the context is reset after it.
                    TraceContextFactory.container.get().shouldTrace = false;
                    handleRequestEnded(response, reqWrapper, servletRespWrapper, thisJoinPoint, thisEnclosingJoinPointStaticPart, initialRequestURL);
                    TraceContextFactory.getFactory().getContext().addAspectStatistic("HttpServletAspect_recordJSPRequests_02", System.nanoTime() - startTime);
                    TraceContextFactory.getFactory().resetContext();
                }
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Prefers the servlet context to describe the application. If getServletContext throws or
     * returns null, it falls back to the context path alone. Its paths and jars feed the first-run
     * upload.
     */
    private static ApplicationDetails getApplicationDetails(Object req) {
        Object servletContext = null;
        try {
            servletContext = ReflectUtils.invokeMethod(req.getClass(), "getServletContext", new Class[]{}, req);
        } catch (Exception e) {
            // The failure is logged only as a warning because the context-path fallback still
            // gives a result.
            LoggerWrapper.warn(req.getClass().getSimpleName() + " cannot run method: getServletContext, error: " + e.getMessage());
        }

        if (servletContext != null) {
            return ServerUtils.getApplicationDetails(servletContext);
        } else {
            String contextPath = (String) ReflectUtils.invokeMethod(req.getClass(), "getContextPath", new Class[]{}, req);
            return ServerUtils.getApplicationDetails(contextPath, null);
        }
    }

    /**
     * Produces the application name used as the key for scan id lookups, the excluded-app check
     * and the registration name. The same servlet-context-or-context-path fallback applies.
     */
    private static String getApplicationContextName(Object req) {
        Object servletContext = null;
        try {
            servletContext = ReflectUtils.invokeMethod(req.getClass(), "getServletContext", new Class[]{}, req);
        } catch (Exception e) {
            LoggerWrapper.warn(req.getClass().getSimpleName() + " cannot run method: getServletContext, error: " + e.getMessage());
        }

        if (servletContext != null) {
            return ServerUtils.getApplicationContextName(servletContext);
        } else {
            String contextPath = (String) ReflectUtils.invokeMethod(req.getClass(), "getContextPath", new Class[]{}, req);
            return ServerUtils.getApplicationContextName(contextPath, null);
        }
    }

    /**
     * Returns null instead of throwing when the wrapper cannot be built. Callers pass the null on
     * to handleRequestEnded and sendTaintInformation.
     */
    private static AgentHttpServletResponseWrapper handleResponseWrapper(Object resp) {
        AgentHttpServletResponseWrapper respWrapper = null;
        try {
            respWrapper = new AgentHttpServletResponseWrapper(resp);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return respWrapper;
    }

    /**
     * Reports a finished request, and only when its application has a scan id. Vulnerability
     * extraction (when a request wrapper exists), statistics, taint information and the debug dump
     * of sources and sinks run in that order. Any failure is logged and ends the remaining steps.
     */
    private static void handleRequestEnded(Object resp, AgentHttpServletRequestWrapper reqWrapper, AgentHttpServletResponseWrapper respWrapper, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, String requestURL) {
        try {
            // scan id -1: the application is not registered, so nothing is reported
            long scanId = TraceContextFactory.getFactory().getTracedApplicationScanId(TraceContextFactory.getFactory().getContext().getApplicationName());
            if (scanId != -1) {
                if (reqWrapper != null) {
                    extractVulnerabilityData(resp, reqWrapper, respWrapper, joinPoint, enclosingStaticPart);//send traces here
                }
                printRequestStatistics();
                RequestHandler.sendTaintInformation(respWrapper);
                DebugUtility.debugSourcesAndSinks(requestURL);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private static void printRequestStatistics() {
        try {
            TraceContext traceContext = TraceContextFactory.getFactory().getContext();
            // Converts nanoseconds to milliseconds. For example, 250,000,000 ns elapsed since
            // startTimeRequest gives 250.
            long totalRequestTime = (System.nanoTime() - traceContext.startTimeRequest) / 1000000;
            // Only the five slowest aspect timings go into the CSV line, together with the total
            // request time.
            List aspects = traceContext.getTopTimeConsumingAspects(5);
            CsvStatisticsWriter.writeStatistics(traceContext, RequestStatisticsMessageBuilder.csvStatisticsFormat(aspects, totalRequestTime));
        } catch (Exception e) {
            LoggerWrapper.warn("Failed to write statistics", e);
        }
    }

    /**
     * Builds the propagator from the raw response and both wrappers, logs its request info at
     * debug level, and runs it. Exceptions are logged.
     */
    private static void extractVulnerabilityData(Object resp, AgentHttpServletRequestWrapper reqWrapper, AgentHttpServletResponseWrapper respWrapper, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        try {
            if (reqWrapper != null) {
                HttpVulnerabilitiesPropagateSinks extractAndPropagate = new HttpVulnerabilitiesPropagateSinks(resp, reqWrapper, respWrapper, joinPoint, enclosingStaticPart);
                LoggerWrapper.debug(extractAndPropagate.getRequestInfo().toString());
                extractAndPropagate.allHttpVulnerabilitiesPropogator();
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Returns the singleton made in the static initializer. If that failed, it throws
     * NoAspectBoundException with the saved cause.
     */
    public static HttpServletAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_servlets_HttpServletAspect", initFailureCause);
        } else {
            return cxAjc$perSingletonInstance;
        }
    }

    /**
     * Reports whether the static initializer managed to create the singleton.
     */
    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    /**
     * Called from the static initializer after VersionProjectUtil is obtained. If getInstance
     * throws first, this never runs.
     */
    private static void postClinit() {
        cxAjc$perSingletonInstance = new HttpServletAspect();
    }

    /**
     * Set only when class initialization throws. It is passed as the cause of the exception
     * aspectOf raises.
     */
    private static Throwable initFailureCause;
    /**
     * Holds the single instance whose advice runs for every matched join point. It is null when
     * initialization failed.
     */
    public static HttpServletAspect cxAjc$perSingletonInstance;
}
