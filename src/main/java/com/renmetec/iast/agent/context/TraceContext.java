/*
 * Holds the per-request state of taint tracking: whether to trace, the application, scan and
 * request ids, request URL, protocol and parameters, one tracker per tracked data type, tainted
 * objects, decomposed-character records, sink data and aspect timing. The full constructor decides
 * tracing through a static exclusion table that is built lazily from configured "app::url"
 * entries. addAspectStatistic adds up aspect time and switches tracing off once a configured
 * budget is passed. generateRequestMetadata builds HTTP, queue or plain metadata from the request
 * type, resolving an unknown application id by name first. clone and updateTraceContext carry
 * request-level fields across contexts, and copyMetadata then gives the target a new request id
 * and fresh request info looked up from the Vert.x response.
 */
package com.renmetec.iast.agent.context;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.dto.HttpRequestMetadata;
import com.renmetec.iast.agent.dto.QueueData;
import com.renmetec.iast.agent.dto.QueueRequestMetaData;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.dto.RequestMetadata;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.string.StringPropagationInfo;
import com.renmetec.iast.agent.propagation.trackers.ThreadByteArrayTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadCharArrayTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadGeneralObjectTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadGlobalBuilderTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadMethodInvocationDataTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringBufferTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringBuilderTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadWriterTracker;
import com.renmetec.iast.agent.utils.AspectStatistics;
import com.renmetec.iast.agent.utils.WeakIdentityHashMap;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.vertx.VertxUtils;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.SinkData;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.Media;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;
import com.renmetec.iast.common.model.enums.RequestType;
import com.renmetec.repackaged.google.common.collect.EvictingQueue;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Contains context information (including metadata) according Trace data collection as well as current trace data collected on a single request
 */
@SuppressWarnings("Duplicates")
public class TraceContext {

    /**
     * Set by the full constructor from isForTrace and cleared by addAspectStatistic when the time
     * budget is passed; the no-arg constructor leaves it false.
     */
    public boolean shouldTrace;

    /**
     * Marker that getFixedSignature looks for; a signature containing it past index 0 is cut down
     * so that its variants share one key in taintedDecomposedCharsMap.
     */
    private static final String AROUND_BODY = "_aroundBody";
    /**
     * Placeholder topic and payload for queue metadata when queueData is null.
     */
    public static final String NA = "N/A";

    public boolean restArgsAdded = false;

    /**
     * Raised only in generateRequestMetadata, and only when asked; the pre-increment means the
     * first counted sink event gets 1, not 0.
     */
    private int taintedSinkEventCount = 0;

    /**
     * Each counter only grows, one step per call to its update method; nothing here resets them.
     */
    private int sourcesCount = 0 , sinksCount = 0 , propagatorsCount = 0;

    /**
     * The value -1 means not yet known; generateRequestMetadata then looks it up by
     * applicationName before building metadata.
     */
    private long applicationId;
    private String applicationName;
    public long scanId;
    private long requestId;
    private String requestURL;
    private boolean maxAspectTimeExceeded = false;
    public boolean taintedHistorySizeExceeded = false;
    public boolean withinManager = false;
    public int requestHashBasedOnClassAndMethod;
    public ThreadGlobalBuilderTracker threadGlobalBuilderTracker;
    public ThreadStringTracker threadStringTracker;
    public ThreadStringBuilderTracker threadStringBuilderTracker;
    public ThreadStringBufferTracker threadStringBufferTracker;
    public ThreadWriterTracker threadWriterTracker;
    public ThreadCharArrayTracker threadCharArrayTracker;
    public ThreadByteArrayTracker threadByteArrayTracker;
    public ThreadMethodInvocationDataTracker threadMethodInvocationDataTracker;
    public ThreadGeneralObjectTracker threadGeneralObjectTracker;
    public HashSet<String> clientExceptions = new HashSet<>();
    public RequestEntryMetadata requestEntryMetadata;
    private boolean parametersRead = false;
    private Map<String, String[]> requestParameterMap;
    /**
     * Nesting depth of filter chains: raised on entry and lowered on exit, so isFirstFilterChain
     * is true only at depth 0.
     */
    private int filterChainCounter = 0;
    public String lastMethodLongName = null;
    public StackTraceElement[] lastStackTrace = null;
    private String initialRequestURL;
    private String requestProtocol;
    public long startTimeRequest = 0;
    /**
     * Per-aspect call count and elapsed time, keyed by aspect name; filled by addAspectStatistic
     * and ranked by getTopTimeConsumingAspects.
     */
    private HashMap<String, AspectStatistics> aspectStatisticMap = new HashMap<>();
    public long totalAspectTime = 0;
    public long totalAspectCnt = 0;
    /**
     * Shared by all contexts; -1 means the configured limit is not loaded yet, and 0 means no
     * limit.
     */
    private static long aspectsMaxThresholdTime = -1;
    public int jdbcInputsCounter = 0;
    /**
     * Passed to clones by reference, so a clone and its source add to the same list.
     */
    public ArrayList<Integer> nonStaticMaps = new ArrayList<>();
    public UserCredentialHolder userCredentialHolder = new UserCredentialHolder();
    public Object responseObject;
    public boolean standAlone = false;
    public TraceContextKind kind = null;
    public boolean firstRequest;
    public boolean alreadySentSessionVulnerabilities;
    public ServiceBreadcrumb serviceBreadcrumb = new ServiceBreadcrumb();
    public QueueData queueData;

    /**
     * Inner class, so each holder is bound to the context that made it; clone hands the same
     * holder to the new context.
     */
    public class UserCredentialHolder {

        private String userName;
        private String password;

        private boolean isLoginAudit;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean isLoginAudit() {
            return isLoginAudit;
        }

        public void setLoginAudit(boolean loginAudit) {
            isLoginAudit = loginAudit;
        }
    }

    /**
     * getInvokedMethods returns this map itself, so callers change it in place; clone does not
     * carry it over.
     */
    private Map<String, Set<String>> invokedMethodsPerClassForRequest = new HashMap<>();

    public Map<String, Set<String>> getInvokedMethods() {
        return invokedMethodsPerClassForRequest;
    }

    public AspectStatistics getStatisticsForAspect(String aspectName) {
        return aspectStatisticMap.get(aspectName);
    }

    /**
     * Adds one call and its time to the named aspect and to the context totals, then compares the
     * total with the limit. For a configured limit of 50 the stored limit is 50,000,000, and once
     * totalAspectTime reaches 50,000,001 tracing stops and maxAspectTimeExceeded is set. Any
     * exception is logged and not thrown on.
     */
    public void addAspectStatistic(String aspectName, Long elapsedTime) {
        try {
            AspectStatistics aspectStatistics = aspectStatisticMap.get(aspectName);
            if (aspectStatistics == null) {
                aspectStatistics = new AspectStatistics();
            }
            aspectStatistics.counter++;
            aspectStatistics.elapsedTime += elapsedTime;
            // Needed only for a first-seen aspect; an existing entry is changed in place by the
            // lines above.
            aspectStatisticMap.put(aspectName, aspectStatistics);
            totalAspectTime += elapsedTime;
            totalAspectCnt++;
            if (aspectsMaxThresholdTime == -1) {
                // Loaded once for all contexts and scaled by 1,000,000 to match the units of the
                // elapsed times added here.
                aspectsMaxThresholdTime = ConfigurationSetup.getConfig().getAgentConfig().getAspectsMaxThresholdTime() * 1000000L;
            }
            // A limit of 0 turns the check off. Once passed, tracing stays off for this context,
            // since nothing here sets it back.
            if ((aspectsMaxThresholdTime != 0) && (totalAspectTime > aspectsMaxThresholdTime)) {
                try {
                    shouldTrace=false;
                    maxAspectTimeExceeded = true;
                } catch (Exception ex) {
                    LoggerWrapper.error(ex);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }


    /**
     * Returns the names of up to amountOfAspects aspects with the most elapsed time, largest
     * first. A TreeMap keyed by elapsed time holds the best so far, and its first key is the
     * smallest kept. Example with a limit of 2 and times A=10, B=30, C=20: A and B fill the map; C
     * beats the smallest kept, 10, so 10 is removed and 20 put; the result is [B, C]. The list
     * comes from Arrays.asList, so it has a fixed size.
     */
    public List<String> getTopTimeConsumingAspects(int amountOfAspects) {

        SortedMap<Long,String> topConsumingByTime = new TreeMap<Long,String>();
        long currentSmallestMaxElapsedTime = 0;

        for (Map.Entry<String, AspectStatistics> entry : aspectStatisticMap.entrySet()){
            // An entry gets in if the map still has room or if it beats the smallest time kept.
            if (entry.getValue().elapsedTime > currentSmallestMaxElapsedTime || topConsumingByTime.size() < amountOfAspects){

                // When the map is full, the current smallest is dropped to keep its size at the
                // limit.
                if (topConsumingByTime.size() == amountOfAspects){
                    //Overwriting the smallest max value
                    topConsumingByTime.remove(Long.valueOf(currentSmallestMaxElapsedTime));
                }
                topConsumingByTime.put(entry.getValue().elapsedTime, entry.getKey());
                currentSmallestMaxElapsedTime = topConsumingByTime.firstKey();
            }
        }
        int topAspectsCount = topConsumingByTime.size();
        String[] aspectsArr = new String[topAspectsCount];



        // values() runs in ascending time, so the array is filled from the end to give descending
        // order.
        for (String aspectName : topConsumingByTime.values()) {
            aspectsArr[topAspectsCount - 1] = aspectName;
            topAspectsCount--;
        }

        List<String> aspects = Arrays.asList(aspectsArr);
        return aspects;
    }


    public String getInitialRequestURL() {
        return initialRequestURL;
    }


    public void setInitialRequestURL(String initialRequestURL) {
        this.initialRequestURL = initialRequestURL;
    }


    public String getRequestProtocol() {
        return requestProtocol;
    }


    public void setRequestProtocol(String requestProtocol) {
        this.requestProtocol = requestProtocol;
    }


    /**
     * Must be paired with filterChainCounterDown on exit, or isFirstFilterChain stays false for
     * the rest of the request.
     */
    public void filterChainCounterUp() {
        filterChainCounter++;
    }

    public void filterChainCounterDown() {
        filterChainCounter--;
    }

    public boolean isFirstFilterChain() {
        return (filterChainCounter == 0);
    }


    public Map<String, String[]> getRequestParameterMap() {
        return requestParameterMap;
    }


    public void setRequestParameterMap(Map<String, String[]> requestParameterMap) {
        this.requestParameterMap = requestParameterMap;
    }


    /**
     * One evicting queue per normalized method signature; each holds at most charListMaxSize
     * entries and drops the oldest when a new one comes in full.
     */
    private Map<String, EvictingQueue<StringPropagationInfo>> taintedDecomposedCharsMap = new HashMap<>();
    /**
     * Set only by the full constructor. With the no-arg constructor it stays 0, and a Guava
     * evicting queue of size 0 keeps no elements.
     */
    private int charListMaxSize;
    /**
     * Shared by reference with clones, so tainted objects recorded in any of them are seen by all.
     */
    public WeakIdentityHashMap<Object, PropagationInfo> propagatedObjects = new WeakIdentityHashMap<>();
    /**
     * Insertion-ordered with no duplicates, so each source appears once, in the order first added.
     */
    private Set<MethodInvocationData> propagatedSources = new LinkedHashSet<>();
    private List<SinkData> requestSinkData = new ArrayList<>();
    private boolean canReadBody = false;
    private RequestInfo requestInfo = new RequestInfo();
    /**
     * Lowercased application name, or "*" for all applications, mapped to lowercased URL
     * fragments. It stays null while the configured list is null, so each isForTrace call then
     * tries to load it again.
     */
    private static HashMap<String, ArrayList<String>> appsAndUrlsNotForTrace = null;

    /**
     * Builds the exclusion table from the configured "app::url" strings. Both parts are trimmed
     * and lowercased, so " Shop::/Admin" becomes key "shop" with fragment "/admin". Entries that
     * do not split into exactly two parts, such as "a::b::c", are skipped, and a failing entry is
     * logged without stopping the rest.
     */
    private static synchronized void initAppsAndUrlsNotForTrace() {
        try {
            List<String> notToTrace = ConfigurationSetup.getConfig().getAgentConfig().getNotTracedURLs();
            if (notToTrace != null) {
                appsAndUrlsNotForTrace = new HashMap();
                for (String cur : notToTrace) {
                    try {
                        String[] ar = cur.split("::");
                        if (ar != null && ar.length == 2) {
                            String appName = ar[0].toLowerCase().trim();
                            String url = ar[1].toLowerCase().trim();


                            if (!appsAndUrlsNotForTrace.containsKey(appName)) {
                                appsAndUrlsNotForTrace.put(appName, new ArrayList());
                            }
                            appsAndUrlsNotForTrace.get(appName).add(url);
                        }
                    } catch (Exception e) {
                        LoggerWrapper.error(e);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

   /**
    * True only when the cx.standalone system property is "yes" in any case; if it is missing, the
    * default "no" gives false.
    */
   public static boolean isStandAlone() {

        String standalone = System.getProperty("cx.standalone", "no");
        return standalone.toLowerCase().equals("yes");

    }
    /**
     * Returns false only when the URL is excluded for the application, and true in all other
     * cases, including null input and errors. When the "*" application has a non-empty list, only
     * that list is checked; otherwise the application's own list is. A URL is excluded if it
     * contains any listed fragment or a fragment is "*". Example: with "*::/health" set,
     * "/health/live" is excluded for every application.
     */
    private static boolean isForTrace(String appName,String url) {
        try {
            if (appName == null || url == null) {
                return true;
            }

            String applicationName = appName.toLowerCase().trim();
            String utlStr = url.toLowerCase().trim();

            if (appsAndUrlsNotForTrace == null) {
                initAppsAndUrlsNotForTrace();
            }

            if (appsAndUrlsNotForTrace != null && (appsAndUrlsNotForTrace.containsKey(applicationName) || appsAndUrlsNotForTrace.containsKey("*"))) {
                // A non-empty wildcard list is checked instead of the application's own list, not
                // as well as it.
                ArrayList<String> arr = appsAndUrlsNotForTrace.get("*");
                if(arr == null || arr.size() == 0) {
                    arr = appsAndUrlsNotForTrace.get(applicationName);
                }
                if (arr != null && arr.size() > 0) {
                    for (String cur : arr) {
                        if (utlStr.contains(cur) || cur.equals("*")) {
                            LoggerWrapper.info("Excluded App::URL- " + appName+"::"+url);
                            return false;
                        }
                    }
                }
               return true;
            }
            return true;
        } catch (Exception e) {
            LoggerWrapper.error(e);
            return true;
        }
    }

    /**
     * Sets only standAlone; ids stay 0, kind stays null, shouldTrace stays false and
     * charListMaxSize stays 0.
     */
    public TraceContext() {
        standAlone = isStandAlone();
    }

    public TraceContext(long applicationId,long scanId,long requestId,String requestURL,String applicationName, TraceContextKind kind) {
        // Decided from the exclusion table at creation; addAspectStatistic may turn it off later.
        shouldTrace = isForTrace(applicationName, requestURL);
        standAlone = isStandAlone();
        this.applicationId = applicationId;
        this.scanId = scanId;
        this.requestId = requestId;
        this.requestURL = requestURL;
        this.applicationName = applicationName;
        maxAspectTimeExceeded = false;
        // Sets the size of each queue that addTaintedDecomposedCharInfo creates.
        charListMaxSize = ConfigurationSetup.getConfig().getAgentConfig().getMaxCharsDecompositionPerMethodSupport();
        this.kind = kind;
    }


    public int getTaintedSinkEventCount() {
        return taintedSinkEventCount;
    }

    public boolean shouldTrace() {
        return shouldTrace;
    }

    public void setShouldTrace(boolean trace) {
        this.shouldTrace = trace;
    }

    public boolean isMaxAspectTimeExceeded() {
        return maxAspectTimeExceeded;
    }

    public void setMaxAspectTimeExceeded(boolean maxAspectTimeExceeded) {
        this.maxAspectTimeExceeded = maxAspectTimeExceeded;
    }

    /**
     * Builds the metadata for a reported event, with its type taken from the request type in
     * requestInfo. If the application id is still -1, it is looked up by name; if that also gives
     * -1, the method returns null unless the network setting is "no", in which case -1 is kept.
     * Passing true uses one more sink event number, so two calls with true give 1 and then 2.
     */
    public RequestMetadata generateRequestMetadata(boolean shouldIncrementSinkEventSource) {
        if (this.applicationId == -1) {
            Long appId = TraceContextFactory.getFactory().getApplicationIdByName(applicationName);
            if (appId == -1) {

                // Callers must be ready for null here, because the application id could not be
                // resolved while network use is on.
                if (!"no".equals(ConfigurationSetup.getConfig().getAgentConfig().getConnectNetwork())) {
                    LoggerWrapper.error("ERROR. Should not be here!! Application id is -1");
                    return null;
                }else {
                    appId = -1L;
                }
            }
            applicationId = appId;
        }

        RequestType requestType = requestInfo.getRequestType();

        RequestMetadata requestMetadata ;
        // The HTTP branch reports the current requestURL and keeps the current requestId; only the
        // other branches may replace the id.
        if (requestType == RequestType.HTTP) {
            requestMetadata = new HttpRequestMetadata(applicationId,
                    scanId,
                    requestId,
                    shouldIncrementSinkEventSource?++taintedSinkEventCount:taintedSinkEventCount,
                    requestURL,
                    requestInfo.getRequestHeaders(),
                    requestInfo.getRequestBody(),
                    requestInfo.getRequestMethod(),
                    requestInfo.getClientIp(),
                    requestInfo.getParameterMap(),
                    requestInfo.getResponseCode(),
                    requestInfo.getResponseHeaders(),
                    requestInfo.getResponseBody());
        }else if(requestType == RequestType.QUEUE){
            // Defaults used when no queue message was recorded; the headers map is then empty.
            String topic = NA;
            String payload = NA;
            Map<String, String> headers = new HashMap<>();
            if(queueData != null) {
                topic = queueData.getTopic();
                payload = queueData.getPayload();
                headers = queueData.getMessageHeaders();
            }else{
                LoggerWrapper.info("Queue data is missing");
            }


            // Generate new requestId in STAND ALONE mode
            if (TraceContextFactory.getFactory().getContext().kind == TraceContextKind.STANDALONE) {
                // Checks the kind of the factory's current context, not this.kind, and changes
                // this context's requestId as a side effect.
                this.requestId = TraceContextFactory.getFactory().generateNewRequestId();
            }

            requestMetadata = new QueueRequestMetaData(applicationId,
                    scanId,
                    requestId,
                    shouldIncrementSinkEventSource?++taintedSinkEventCount:taintedSinkEventCount,
                    requestInfo.getClientIp(),
                    topic,
                    payload,
                    headers);
        }else {

            // Generate new requestId in STAND ALONE mode
            if (TraceContextFactory.getFactory().getContext().kind == TraceContextKind.STANDALONE) {
                // Same id renewal as the queue branch, for request types that are neither HTTP nor
                // queue.
                this.requestId = TraceContextFactory.getFactory().generateNewRequestId();
            }

            requestMetadata = new RequestMetadata(applicationId,
                    scanId,
                    requestId,
                    shouldIncrementSinkEventSource?++taintedSinkEventCount:taintedSinkEventCount,
                    requestInfo.getClientIp());
        }
        return requestMetadata;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public ThreadStringTracker getThreadStringTracker() {
        return threadStringTracker;
    }

    void setThreadStringTracker(ThreadStringTracker threadStringTracker) {
        this.threadStringTracker = threadStringTracker;
    }

    public ThreadStringBuilderTracker getThreadStringBuilderTracker() {
        return threadStringBuilderTracker;
    }

    public ThreadGlobalBuilderTracker getThreadGlobalBuilderTracker() {
        return threadGlobalBuilderTracker;
    }

    void setThreadGlobalBuilderTracker(ThreadGlobalBuilderTracker threadGlobalBuilderTracker) {
        this.threadGlobalBuilderTracker = threadGlobalBuilderTracker;
    }


    void setThreadStringBuilderTracker(ThreadStringBuilderTracker threadStringBuilderTracker) {
        this.threadStringBuilderTracker = threadStringBuilderTracker;
    }

    public ThreadStringBufferTracker getThreadStringBufferTracker() {
        return threadStringBufferTracker;
    }

    void setThreadStringBufferTracker(ThreadStringBufferTracker threadStringBufferTracker) {
        this.threadStringBufferTracker = threadStringBufferTracker;
    }

    public ThreadWriterTracker getThreadWriterTracker() {
        return threadWriterTracker;
    }

    void setThreadWriterTracker(ThreadWriterTracker threadWriterTracker) {
        this.threadWriterTracker = threadWriterTracker;
    }

    public ThreadCharArrayTracker getThreadCharArrayTracker() {
        return threadCharArrayTracker;
    }

    void setThreadCharArrayTracker(ThreadCharArrayTracker threadCharArrayTracker) {
        this.threadCharArrayTracker = threadCharArrayTracker;
    }


    public ThreadByteArrayTracker getThreadByteArrayTracker() {
        return threadByteArrayTracker;
    }

    void setThreadByteArrayTracker(ThreadByteArrayTracker threadByteArrayTracker) {
        this.threadByteArrayTracker = threadByteArrayTracker;
    }

    public ThreadMethodInvocationDataTracker getThreadMethodInvocationDataTracker() {
        return threadMethodInvocationDataTracker;
    }

    public void setThreadMethodInvocationDataTracker(ThreadMethodInvocationDataTracker threadMethodInvocationDataTracker) {
        this.threadMethodInvocationDataTracker = threadMethodInvocationDataTracker;
    }

    public boolean canReadBody() {
        return canReadBody;
    }

    public void setCanReadBody(boolean canReadBody) {
        this.canReadBody = canReadBody;
    }

    public RequestEntryMetadata getRequestEntryMetadata() {
        return requestEntryMetadata;
    }

    public void setRequestEntryMetadata(RequestEntryMetadata requestEntryMetadata) {
        this.requestEntryMetadata = requestEntryMetadata;
    }

    public int getSourcesCount() {
		return sourcesCount;
	}

	public void updateSourcesCount() {
		this.sourcesCount++;
	}

	public int getSinksCount() {
		return sinksCount;
	}

	public void updateSinksCount() {
		this.sinksCount++;
	}

	public int getPropagatorsCount() {
		return propagatorsCount;
	}

	public void updatePropagatorsCount() {
		this.propagatorsCount++;
	}

	public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public long getScanId() {
        return scanId;
    }

    public void setScanId(long scanId) {
        this.scanId = scanId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public WeakIdentityHashMap<Object, PropagationInfo> getPropagatedObjects() {
        return propagatedObjects;
    }


    /**
     * Only tainted info is recorded; untainted info leaves any existing entry for the key
     * unchanged.
     */
    public void updatePropagatedObjectsIfTainted(Object key, PropagationInfo propagationInfo) {
        if (propagationInfo.getTaintInfo().isTainted()) {
            propagatedObjects.put(key, propagationInfo);
        }
    }

    public Set<MethodInvocationData> getPropagatedSources() {
        return propagatedSources;
    }

    public boolean isParametersRead() {
        return parametersRead;
    }

    /**
     * One-way flag; nothing here clears it once set.
     */
    public void setParametersRead() {
        this.parametersRead = true;
    }

    /**
     * Stores the info under the normalized signature, creating the queue on first use; once the
     * queue is full, the oldest entry is dropped.
     */
    public void addTaintedDecomposedCharInfo(String signature, StringPropagationInfo info) {
        signature =  getFixedSignature(signature);

        EvictingQueue<StringPropagationInfo> charsPropagationForMethod = taintedDecomposedCharsMap.get(signature);

        if (charsPropagationForMethod == null){
            charsPropagationForMethod = EvictingQueue.create(charListMaxSize);
            taintedDecomposedCharsMap.put(signature, charsPropagationForMethod);
        }

        charsPropagationForMethod.add(info);
    }

    /**
     * If the marker appears past index 0, keeps the text from the first space, with the space
     * itself, up to the first "__", or to the end if there is none. For "T m_aroundBody3__p" that
     * is substring(1, 15), or " m_aroundBody3". Other signatures come back unchanged.
     */
    private String getFixedSignature(String signature) {
        if (signature.indexOf(AROUND_BODY) > 0) {
            int spaceIdx = signature.indexOf(" ");
            int startIdx = spaceIdx > 0 ? spaceIdx : 0;
            int endOfRealName = signature.indexOf("__");
            int endIdx = endOfRealName > 0 ? endOfRealName : signature.length();
            signature = signature.substring(startIdx, endIdx);
        }
        return signature;
    }

    /**
     * Consuming lookup: the matching entry is removed, so each recorded char is handed out once.
     */
    public StringPropagationInfo fetchTaintedDecomposedCharInfo(String signature, char charValue) {
        return extractTaintedDecomposedCharInfo(signature, charValue, true);
    }

    /**
     * Read-only lookup that leaves the queue unchanged.
     */
    public StringPropagationInfo getTaintedDecomposedCharInfo(String signature, char charValue) {
        return extractTaintedDecomposedCharInfo(signature, charValue, false);
    }

    /**
     * Scans the queue for the signature from oldest to newest and takes the first entry whose
     * current copy is the one-character string of charValue. Returns null for an unknown signature
     * or no match.
     */
    public StringPropagationInfo extractTaintedDecomposedCharInfo(String signature, char charValue, boolean getAndRemove) {

        signature = getFixedSignature(signature);

        EvictingQueue<StringPropagationInfo> charsPropagationForMethod = taintedDecomposedCharsMap.get(signature);

        if (charsPropagationForMethod == null)
            return null;

        StringPropagationInfo info = null;
        for (StringPropagationInfo stringPropagationInfo : charsPropagationForMethod) {
            if (stringPropagationInfo.getCurrentCopy().equals(String.valueOf(charValue))) {
                info = stringPropagationInfo;
                break;
            }
        }
        if (info != null && getAndRemove) {
            // Removes that entry only; later entries for the same char stay for later fetches.
            charsPropagationForMethod.remove(info);
        }
        return info;
    }

    /**
     * Starts a new flow in the shared breadcrumb from the given source.
     */
    public void startNewServiceBreadcrumbFlow(Media source){
        serviceBreadcrumb.startNewFlowFromSource(source);
        LoggerWrapper.debug("New ServiceBreadcrumb flow created " + serviceBreadcrumb.toString());
    }

    /**
     * Copies source, uuid and sequence from an incoming event into the breadcrumb instead of
     * starting a new flow.
     */
    public void setServiceBreadcrumbFromSourceEvent(Media source, String uuid, long sequence){
        serviceBreadcrumb.setSource(source);
        serviceBreadcrumb.setUuid(uuid);
        serviceBreadcrumb.setSequenceId(sequence);
    }

    public ServiceBreadcrumb getServiceBreadcrumb(){
        return serviceBreadcrumb;
    }

    public QueueData getQueueData() {
        return queueData;
    }

    public void setQueueData(QueueData queueData) {
        this.queueData = queueData;
    }

    public int getRequestHashBasedOnClassAndMethod() {
        return requestHashBasedOnClassAndMethod;
    }

    public List<SinkData> getRequestSinkData() {
        return requestSinkData;
    }

    /**
     * Appends to whatever list is set now, including one passed to setRequestSinkData.
     */
    public void addRequestSinkData(SinkData data) {
        requestSinkData.add(data);
    }

    public void setRequestSinkData(List<SinkData> requestSinkData) {
        this.requestSinkData = requestSinkData;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Builds the copy with the full constructor, so tracing, the queue size limit and empty aspect
     * statistics, char records and sink data come fresh. Propagated objects, credentials,
     * nonStaticMaps and the parameter map are shared by reference, while queueData is cloned. Each
     * tracker is made new and bound to the clone, except the writer tracker, which takes no
     * context.
     */
    @Override
    public TraceContext clone() {
        TraceContext clone = new TraceContext(applicationId,scanId,requestId,requestURL,applicationName,kind);
        clone.propagatedObjects = this.propagatedObjects;

        ThreadStringTracker threadStringTracker = new com.renmetec.iast.agent.propagation.trackers.ThreadStringTracker(clone);

        // The clone's timing starts at the moment it is made, not at the start of the source
        // request.
        clone.startTimeRequest = System.nanoTime();
        clone.setThreadStringTracker(threadStringTracker);
        clone.setThreadGlobalBuilderTracker(new ThreadGlobalBuilderTracker(clone));
        clone.setThreadStringBuilderTracker(new com.renmetec.iast.agent.propagation.trackers.ThreadStringBuilderTracker(clone));
        clone.setThreadStringBufferTracker(new com.renmetec.iast.agent.propagation.trackers.ThreadStringBufferTracker(clone));
        clone.setThreadWriterTracker(new com.renmetec.iast.agent.propagation.trackers.ThreadWriterTracker());
        clone.setThreadCharArrayTracker(new com.renmetec.iast.agent.propagation.trackers.ThreadCharArrayTracker(clone));
        clone.setThreadByteArrayTracker(new com.renmetec.iast.agent.propagation.trackers.ThreadByteArrayTracker(clone));
        clone.setThreadMethodInvocationDataTracker(new ThreadMethodInvocationDataTracker(clone));
        clone.userCredentialHolder = this.userCredentialHolder;
        clone.nonStaticMaps = this.nonStaticMaps;
        clone.requestProtocol = this.requestProtocol;
        clone.initialRequestURL = this.initialRequestURL;
        clone.lastMethodLongName = this.lastMethodLongName;
        clone.requestParameterMap = this.requestParameterMap;
        clone.requestEntryMetadata = this.requestEntryMetadata;
        clone.requestHashBasedOnClassAndMethod = this.requestHashBasedOnClassAndMethod;
        clone.responseObject = this.responseObject;
        clone.queueData = this.queueData != null ? this.queueData.clone() : null;
        // Must run after responseObject is copied, since copyMetadata finds the request through
        // the response.
        copyMetadata(clone);
        return clone;
    }

    /**
     * Takes the request-level fields of another context into this one, keeping this context's
     * trackers, propagated objects and counters, and then gets a new request id and request info
     * for them.
     */
    public void updateTraceContext(TraceContext traceContext) {
        requestHashBasedOnClassAndMethod = traceContext.requestHashBasedOnClassAndMethod;
        responseObject = traceContext.responseObject;
        requestURL = traceContext.requestURL;
        requestProtocol = traceContext.requestProtocol;
        requestParameterMap = traceContext.requestParameterMap;
        requestEntryMetadata = traceContext.requestEntryMetadata;
        lastMethodLongName = traceContext.lastMethodLongName;
        // Runs after responseObject is updated, so the request info comes from the other context's
        // response.
        copyMetadata(this);
    }

    /**
     * Gives the target a new request id and builds its request info from the Vert.x request that
     * the receiver's responseObject maps to. The receiver's response is used, not the target's.
     * responseObject must be null or an HttpServerResponse, or the cast throws ClassCastException.
     */
    private void copyMetadata(TraceContext traceContext) {
        traceContext.requestId = TraceContextFactory.getFactory().generateNewRequestId();
        HttpServerRequest httpServerRequest = VertxUtils.serverResponseMap.get(responseObject);
        RequestInfo requestInfo = VertxUtils.getRequestInfo(httpServerRequest, (HttpServerResponse)responseObject, traceContext);
        traceContext.setRequestInfo(requestInfo);
    }


}
