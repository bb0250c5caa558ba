/*
 * Hooks Grizzly HTTP request handling so each incoming request runs inside a trace context from
 * start to finish. Before HttpHandler.service runs, the advice works out an application name and a
 * relative URL and starts a trace. The first time it sees an application it registers it for a
 * scan, and it may queue an upload of the application's paths and jars. After service returns, the
 * advice reads headers, parameters, method, client address and status by reflection, hands them on
 * with taint information, and resets the context. A per-context filter-chain counter rises before
 * every service call and falls after it, so only the outermost call finishes the request.
 */
package com.renmetec.iast.agent.aspects.original.standalone;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.context.TraceContextKind;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.dto.RequestInfo;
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
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.logger.SLF4JBridgeMessageHandler;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.renmetec.iast.agent.context.TraceContextFactory.container;
import static com.renmetec.iast.agent.context.TraceContextFactory.getFactory;

@Aspect
public class HttpGrizzlyAspect {

  /**
   * Fully qualified names handed to ReflectUtils; every Grizzly method in this class is called
   * through these names, never by a direct type reference.
   */
  public static final String ORG_GLASSFISH_GRIZZLY_HTTP = "org.glassfish.grizzly.http";
  public static final String ORG_GLASSFISH_GRIZZLY_HTTP_SERVER = ORG_GLASSFISH_GRIZZLY_HTTP + ".server";
  public static final String GRIZZLY_REQUEST = ORG_GLASSFISH_GRIZZLY_HTTP_SERVER + ".Request";
  public static final String GRIZZLY_RESPONSE = ORG_GLASSFISH_GRIZZLY_HTTP_SERVER + ".Response";

  public static final String GRIZZLY_HTTP_RESPONSE_PACKET = ORG_GLASSFISH_GRIZZLY_HTTP + ".HttpResponsePacket";
  public static final String GRIZZLY_HTTP_REQUEST_PACKET = ORG_GLASSFISH_GRIZZLY_HTTP + ".HttpRequestPacket";
  public static final String GRIZZLY_HTTP_MIME_HEADERS = ORG_GLASSFISH_GRIZZLY_HTTP + ".util.MimeHeaders";

  /**
   * Set once in the static block and read only when a scan registration request is built.
   */
  private static VersionProjectUtil versionApplicationUtil;

  static {
    // Any failure here is kept in initFailureCause and later becomes the cause of the
    // NoAspectBoundException thrown by aspectOf.
    try {
      versionApplicationUtil = VersionProjectUtil.getInstance();
        HttpGrizzlyAspect.postClinit();
    } catch (Throwable e) {
        initFailureCause = e;
    }

  }

  /**
   * Runs before service(Request, Response) of any HttpHandler subtype, so a chain of handlers on
   * one thread triggers it once per call.
   */
  @Before(value = "(args(request, response) && execution(* org.glassfish.grizzly.http.server.HttpHandler+.service(org.glassfish.grizzly.http.server.Request, org.glassfish.grizzly.http.server.Response)))", argNames = "request,response")
  public void beforeHttpHandlerService(Object request, Object response, JoinPoint thisJoinPoint) {
    long startTime = System.nanoTime();
    boolean shouldTracePrevValue = getFactory().getContext().shouldTrace();
    // A first trace below replaces the thread's context; the flag is restored on the saved one,
    // so the new context keeps tracing the request.
    TraceContext prevContext = getFactory().getContext();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      // Cleared so the agent's own reflective calls below are not traced. The finally block puts
      // the saved value back.
      getFactory().getContext().shouldTrace = false;
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      if (shouldTracePrevValue){
        getFactory().getContext().addAspectStatistic("HttpGrizzlyServerAspect_startRequest", System.nanoTime() - startTime);
        return;
      }
      AgentConfig config = ConfigurationSetup.getConfig().getAgentConfig();
      // If checking tracking mode or exclusion throws, cond stays false and no trace starts.
      boolean cond = false;
      final String appName = getAppName(request);
      try {
        cond = config.isTrackingMode() && !EventUtils.isExcludedApp(appName);
      } catch (Exception e) {
        LoggerWrapper.error(e);
      }
      if (cond) {
        try {
          String initialRequestURL = updateFirstTrace(request,thisJoinPoint,appName);
          getFactory().getContext().setInitialRequestURL(initialRequestURL);
          // Any exception here, for example from a request URL shorter than five characters, is
          // only logged.
          updateRequestProtocol(request);
        } catch (Exception e) {
          LoggerWrapper.error(e);
        }
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      // The counters move on every path that reaches this block, including the nested-call return
      // and the returnImmediately return, since finally runs on return.
      try {
        long applicationId = getFactory().getContext().getApplicationId();
        getFactory().incrementThreadCounter(applicationId);
        getFactory().getContext().filterChainCounterUp();
      } catch (Exception e) {
        LoggerWrapper.error(e);
      }
      prevContext.shouldTrace = shouldTracePrevValue;
    }
    // Recorded on whichever context is current at this point, which after a first trace is the
    // newly started one.
    getFactory().getContext().addAspectStatistic("HttpGrizzlyServerAspect_startRequest", System.nanoTime() - startTime);
  }

  /**
   * Runs after service returns or throws. The counter is lowered first, and the per-request finish
   * runs only when isFirstFilterChain then reports true, so inner service calls stop after the
   * decrement.
   */
  @After(value = "(args(request, response) && execution(* org.glassfish.grizzly.http.server.HttpHandler+.service(org.glassfish.grizzly.http.server.Request, org.glassfish.grizzly.http.server.Response)))", argNames = "request,response")
  public void afterHttpHandlerService(Object request, Object response, JoinPoint thisJoinPoint) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      getFactory().getContext().filterChainCounterDown();
      if (!getFactory().getContext().isFirstFilterChain()) {
        return;
      }
      final long applicationId = getFactory().getContext().getApplicationId();
      getFactory().decrementThreadCounter(applicationId);
      final AgentConfig config = ConfigurationSetup.getConfig().getAgentConfig();
      boolean cond = false;
      final String appName = getAppName(request);
      try {
        cond = config.isTrackingMode() && !EventUtils.isExcludedApp(appName);
      } catch (Exception e) {
        LoggerWrapper.error(e);
      }
      // Requests of untracked or excluded applications keep their context and only record the
      // timing.
      if (!cond) {
        getFactory().getContext().addAspectStatistic("HttpGrizzlyServerAspect_finishRequest", System.nanoTime() - startTime);
        return;
      }
      try {
        // Tracing is switched off so the reflective reads made while finishing the request are not
        // themselves traced.
        container.get().shouldTrace = false;
        handleRequestEnded(request,response);
        // The statistic is written before resetContext, so it lands on the request's context.
        getFactory().getContext().addAspectStatistic("HttpGrizzlyServerAspect_finishRequest", System.nanoTime() - startTime);
        getFactory().resetContext();
      } catch (Exception e) {
        LoggerWrapper.error(e);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    }
  }

  /**
   * Strips the context path from the URI, appends the query, and starts the trace. It registers
   * the application for a scan if none exists and stores entry metadata. Returns "" if anything
   * throws.
   */
  private String updateFirstTrace(Object req, JoinPoint thisJoinPoint, String appName) {
    try {
      String contextPath = (String) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getContextPath", new Class[0], req);
      String requestURI = (String) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getRequestURI", new Class[0], req);
      int ctxLength = contextPath.length();
      int uriLength = requestURI.length();
      // A context path longer than the URI is clamped to the URI length, which gives an empty
      // relative path. Example: context "/shop", URI "/shop/cart" and query "id=3" give
      // "/cart?id=3".
      if (ctxLength < 0 || ctxLength > uriLength) {
        ctxLength = uriLength;
      }
      String requestURL = requestURI.substring(ctxLength);
      String queryString = (String) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getQueryString", new Class[0], req);
      if (queryString != null) {
        requestURL += "?" + queryString;
      }
      // Read before the trace starts; its paths and jars feed the zip upload below.
      ApplicationDetails applicationDetails = ServerUtils.getApplicationDetails(appName, null);
      TraceContextFactory traceFactory = getFactory();
      // Makes a new context current for this thread, so the getContext calls that follow see it.
      traceFactory.startTraceContext(requestURL, appName, TraceContextKind.HTTP);
      Long scanId = traceFactory.getTracedApplicationScanId(appName);
      try {
        TraceContext traceContext = getFactory().getContext();
        LoggerWrapper.info("Request ID: " + traceContext.getRequestId() +", Entering URL: " + requestURL + " ");
      } catch (Exception e) {
        LoggerWrapper.error(e);
      }
      long applicationId = traceFactory.getApplicationIdByName(appName);
      // -1 means the project has not been registered for scanning yet
      if (scanId == -1L) {
        // agentPort is set only while it is still -1, so the port of the first request that
        // registers is kept.
        final Integer serverPort = (Integer) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getServerPort", new Class[0], req);
        if (getFactory().agentPort == -1) {
          getFactory().agentPort = serverPort;
        }
        // Tags and team come from JVM system properties and are null when unset.
        String scanTag = System.getProperty("cxScanTag");
        String appTag = System.getProperty("cxAppTag");
        String team = System.getProperty("cxTeam");
        final ScanRegistrationRequest registrationRequest = ScanRegistrationRequest
                .builder().name(appName).serverIp(HttpUtils.getIp4Address().getHostAddress()).serverPort(serverPort)
                .relativeUrl(appName).agentVersion(versionApplicationUtil.getVersion()).agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid())
                .scanTag(scanTag).team(team).projectTag(appTag).build();
        ScanRegistrator.send(registrationRequest);
        // Scan and application ids are fetched again and stored on the new context, because the
        // values read above come from before registration.
        scanId = traceFactory.getTracedApplicationScanId(appName);
        traceFactory.getContext().setScanId(scanId);
        applicationId = traceFactory.getApplicationIdByName(appName);
        traceFactory.getContext().setApplicationId(applicationId);
        traceFactory.sendInitialApiDiscoveryEvent(applicationId, scanId);
        LoggerWrapper.debug("The project id/scan id - " + applicationId + "/" + scanId);
      }
      // On a first run the upload is handed to EventExecutor; this thread does not wait for it.
      if (traceFactory.isFirstRun(appName)) {
        try {

          long cnt = SLF4JBridgeMessageHandler.getWeavingCnt();
          LoggerWrapper.info("Weaving counter for project " + appName + " with scan ID " + scanId + " at the project startup event is " + cnt);
        } catch (Exception e) {
          LoggerWrapper.error(e);
        }
        uploadZipIfNeeded(applicationDetails.getPaths(), applicationDetails.getJars(), scanId);
      }
      try {
        // Records the declaring type, source file, line and method name of the advised service
        // method.
        SourceLocation sourceLocation = thisJoinPoint.getStaticPart().getSourceLocation();
        traceFactory.getContext().setRequestEntryMetadata(new RequestEntryMetadata(
                thisJoinPoint.getStaticPart().getSignature().getDeclaringType().getName(),
                sourceLocation.getFileName(),
                sourceLocation.getLine(),
                thisJoinPoint.getStaticPart().getSignature().getName()));
      } catch (Exception e) {
        LoggerWrapper.error(e);
      }
      return requestURL;
    } catch (Exception e) {
      LoggerWrapper.error(e);
      return "";
    }
  }

  /**
   * Queues one UploadZipRunner for the given scan on the shared executor.
   */
  private static void uploadZipIfNeeded(Set<String> Paths, Set<String> jarPaths, Long scanId) throws IOException {

    EventExecutor.getExecutor().execute(new UploadZipRunner(
            scanId, Paths, jarPaths));
  }

  /**
   * The cx.appName system property wins when it is non-empty. Otherwise the name is the context
   * path after its first slash: "/shop" gives "shop", "/a/b" gives "a/b", and "" stays "".
   */
  private String getAppName(Object request) {
    String appName = System.getProperty("cx.appName", "");
    if (appName.isEmpty()) {
      appName = (String) ReflectUtils.invokeMethod(GRIZZLY_REQUEST, "getContextPath", new Class[0], request);
      int start = appName.indexOf("/") >= 0 ? appName.indexOf("/") + 1 : 0;
      appName = appName.substring(start);
      LoggerWrapper.debug("HttpGrizzlyAspect: Getting application name '" + appName + "' from ContextPath");
    } else {
      LoggerWrapper.debug("HttpGrizzlyAspect: Getting application name '" + appName + "' from " + "cx.appName" + " property");
    }
    return appName;
  }

  /**
   * Stores request info on the context, writes statistics, then sends taint information with the
   * response content type and status. A failure at any step is logged and skips the steps after
   * it.
   */
  private void handleRequestEnded(Object request, Object response) {
    try{
      fillRequestInfo(request,response);
      printRequestStatistics();
      String contentType = (String) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_RESPONSE, "getContentType", new Class[0], response);
      Integer status = (Integer) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_RESPONSE, "getStatus", new Class[0], response);
      RequestHandler.sendTaintInformation("", contentType, status);
      DebugUtility.debugSourcesAndSinks(getFactory().getContext().getInitialRequestURL());
    } catch (Exception e) {
      LoggerWrapper.error(e);
    }
  }

  private void printRequestStatistics() {
    final TraceContext traceContext = TraceContextFactory.getFactory().getContext();
    // startTimeRequest is in nanoseconds, and integer division by 1,000,000 gives whole
    // milliseconds: 2,500,000 ns becomes 2.
    long totalRequestTime = (System.nanoTime() - traceContext.startTimeRequest) / 1000000;
    // Takes the five aspects with the largest recorded time.
    List<String> aspects = traceContext.getTopTimeConsumingAspects(5);
    CsvStatisticsWriter.writeStatistics(traceContext, RequestStatisticsMessageBuilder.csvStatisticsFormat(aspects, totalRequestTime));
  }

  private void updateRequestProtocol(Object request) {
    StringBuilder url = (StringBuilder) ReflectUtils.invokeMethod(GRIZZLY_REQUEST, "getRequestURL", new Class[0], request);
    String protocol = url.substring(0, 5);
    if (protocol.equals("http:"))
      protocol = protocol.substring(0, 4);
    TraceContextFactory.getFactory().getContext().setRequestProtocol(protocol);
  }

  /**
   * Request info is stored only when the underlying request packet is non-null; otherwise nothing
   * is set on the context.
   */
  private void fillRequestInfo(Object request, Object response) {
    Map<String, String> requestHeaders = getRequestHeaders(request);
    Object getReqResult = ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getRequest", new Class[]{}, request);
    if (getReqResult != null) {
      Object getMethodResult = ReflectUtils.invokeMethod(GRIZZLY_HTTP_REQUEST_PACKET, "getMethod", new Class[]{}, getReqResult);
      // Turns the packet's method object into its string form, such as "GET".
      String requestMethod = (String) ReflectUtils.invokeMethod("org.glassfish.grizzly.http.Method", "getMethodString", new Class[]{}, getMethodResult);

      // The client's address, as the servlet containers report it.
      String ipAddress = (String) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getRemoteAddr", new Class[0], request);

      Map<String, String[]> parameterMap = getParametersMap(request);
      Map<String, String> responseHeaders = getResponseHeaders(response);
      Object getResponseResult = ReflectUtils.invokeMethod(GRIZZLY_RESPONSE, "getResponse", new Class[]{}, response);
      // Status comes from the response packet here, while handleRequestEnded reads it from the
      // Response wrapper.
      Integer getStatusResult = (Integer) ReflectUtils.invokeMethod(GRIZZLY_HTTP_RESPONSE_PACKET, "getStatus", new Class[]{}, getResponseResult);
      getFactory().getContext().setRequestInfo(new RequestInfo(requestHeaders, "", requestMethod, ipAddress, parameterMap, getStatusResult, responseHeaders, ""));
    }
  }

  /**
   * Each header name maps to the single value getHeader returns for it, so a repeated name just
   * rewrites the same entry. Returns an empty map when there is no request packet.
   */
  private Map<String, String> getRequestHeaders(Object request) {
    Map<String, String> requestHeaders = new HashMap<>();
    Object getReqResult = ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getRequest", new Class[]{}, request);
    if (getReqResult != null) {
      Object getHeadersResult = ReflectUtils.invokeMethod(GRIZZLY_HTTP_REQUEST_PACKET, "getHeaders", new Class[]{}, getReqResult);
      Iterable<String> namesResult = (Iterable<String>) ReflectUtils.invokeMethod(GRIZZLY_HTTP_MIME_HEADERS, "names", new Class[]{}, getHeadersResult);
      for (String headerName : namesResult) {
        String headerValue = (String) ReflectUtils.invokeMethod(GRIZZLY_HTTP_MIME_HEADERS, "getHeader", new Class[]{String.class}, getHeadersResult, headerName);
        requestHeaders.put(headerName, headerValue);
      }
      return requestHeaders;
    }
    return requestHeaders;
  }

  /**
   * Loads the MimeHeaders class once and passes that Class to both reflective calls instead of its
   * name.
   */
  private Map<String, String> getResponseHeaders(Object response) {
    Map<String, String> responseHeaders = new HashMap<>();
    Object getResponseResult = ReflectUtils.invokeMethod(GRIZZLY_RESPONSE, "getResponse", new Class[]{}, response);
    Object getHeadersResult = ReflectUtils.invokeMethod(GRIZZLY_HTTP_RESPONSE_PACKET, "getHeaders", new Class[]{}, getResponseResult);
    Class mimeHeaders = ReflectUtils.loadClass(GRIZZLY_HTTP_MIME_HEADERS);

    Iterable<String> namesResult = (Iterable<String>) ReflectUtils.invokeMethod(mimeHeaders, "names", new Class[]{}, getHeadersResult);
    for (String headerName : namesResult) {
      String headerValue = (String) ReflectUtils.invokeMethod(mimeHeaders, "getHeader", new Class[]{String.class}, getHeadersResult, headerName);
      responseHeaders.put(headerName, headerValue);
    }
    return responseHeaders;
  }

  /**
   * getParameterNames is cast to a Set of names, and each name maps to the full array from
   * getParameterValues.
   */
  private Map<String, String[]> getParametersMap(Object request) {
    Map<String, String[]> parameterMap = new HashMap<>();
    Set<String> parametersNames = (Set<String>) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getParameterNames", new Class[]{}, request);
    for (String paramName : parametersNames) {
      String[] paramValue = (String[]) ReflectUtils.invokeMethod(HttpGrizzlyAspect.GRIZZLY_REQUEST, "getParameterValues", new Class[]{String.class}, request, paramName);
      parameterMap.put(paramName, paramValue);
    }
    return parameterMap;
  }

  /**
   * Has no initializer on purpose. Static initializers run in textual order, so an initializer
   * here would run after the static block and erase the cause it recorded.
   */
  private static Throwable initFailureCause;

/**
 * Likewise has no initializer, so the instance that postClinit set in the static block is kept.
 */
public static HttpGrizzlyAspect cxAjc$perSingletonInstance;

/**
 * Returns the singleton, or throws NoAspectBoundException carrying initFailureCause when the
 * static block failed.
 */
public static HttpGrizzlyAspect aspectOf() {
		if (cxAjc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_standalone_HttpGrizzlyAspect",initFailureCause);
		}
		return cxAjc$perSingletonInstance;
	}

/**
 * True only once postClinit has set the instance.
 */
public static boolean hasAspect() {
		if(cxAjc$perSingletonInstance != null)
			return true;
		else
			return false;
	}

    /**
     * Called only from the static block.
     */
    private static void postClinit() {
    	cxAjc$perSingletonInstance = new HttpGrizzlyAspect();
}
}
