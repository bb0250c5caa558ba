/*
 * Holds the agent's runtime settings as one mutable bean: field initializers run first, then the
 * constructor fills the remaining settings from the private default constants, and getters and
 * setters read or replace each value afterwards. Fields that neither a declaration nor the
 * constructor sets keep Java defaults (null, false or 0) until their setter runs. No setter checks
 * or copies its argument, so lists and maps passed in or returned are shared with the caller. The
 * nested ExcludedRequestParameter holds one exclusion rule, stored in a string-keyed map, and
 * MQPass carries the ConfidentialProperty marker for reflection.
 */
package com.renmetec.iast.agent.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every field is plain, with no locking or volatile, so how setter changes become visible to other
 * threads depends on how callers publish and share the instance.
 */
public class AgentConfig {

    private static final String DEFAULT_CX_IAST_SERVER = "http://localhost:8380";
    /**
     * Built by string concatenation from the server default, so the default security-handler URL
     * is the server default with "/security-handler" appended. It is fixed at class load and does
     * not follow later calls to setCxIastServer.
     */
    private static final String DEFAULT_SECURITY_HANDLER_LOCATION = DEFAULT_CX_IAST_SERVER + "/security-handler";
    /**
     * The manager default is the same string as the server default, but the constructor copies
     * each into its own field, so changing one later leaves the other unchanged.
     */
    private static final String DEFAULT_MANAGER_LOCATION = DEFAULT_CX_IAST_SERVER;
    private static final int DEFAULT_NUM_OF_THREADS = 60;
    private static final int DEFAULT_MAX_STORED_STRING_LENGTH = 1000;
    private static final String DEFAULT_EXCLUDE_PROJECT_NAME = "";
    private static final String DEFAULT_EXCLUDE_PROJECT_URL = "";
    /**
     * The constructor's default exclusion rule gets this -1 as its parameter location, whereas a
     * rule built with the no-arg ExcludedRequestParameter constructor starts at 0.
     */
    private static final int DEFAULT_EXCLUDE_PROJECT_LOCATION = -1;
    private static final String DEFAULT_EXCLUDE_PROJECT_PARAM = "";
    private static final String DEFAULT_EXCLUDE_PROJECT_VALUE = "";
    private static final int DEFAULT_DEEPEST_TAINT_HISTORY_SUPPORT = 100;
    private static final int DEFAULT_MAX_SINKS_PER_REQUEST = 200;
    private static final int DEFAULT_MAX_TAINTED_RANGES_PER_SINK = 50;
    /**
     * Both REST timeouts start at 10_000 in the constructor and can be changed separately through
     * their setters.
     */
    private static final int AGENT_REST_CONNECTION_TIMEOUT = 10_000;
    private static final int AGENT_REST_READ_TIMEOUT = 10_000;
    private static final int MAX_CHARS_DECOMPOSITION_PER_METHOD_SUPPORT = 3;
    private static final int DEFAULT_PACKAGE_DISCOVERY_LEN = 2;
    private static final String DEFAULT_SCAN_LOG_PATH = "logs/cx-logs";
    private static final int DEFAULT_NUMBER_OF_LOGS_TO_EXPORT = 2;
    /**
     * Executor defaults are core 16, max 128 and queue capacity 1_000_000. The setters accept any
     * combination, so keeping core at or below max is the caller's job.
     */
    private static final int DEFAULT_EXECUTOR_MAX_POOL_SIZE = 128;
    private static final int DEFAULT_EXECUTOR_CORE_POOL_SIZE = 16;
    private static final int DEFAULT_EXECUTOR_QUEUE_CAPACITY = 1_000_000;
    private static final boolean DEFAULT_UPLOAD_ZIP_FLAG = true;
    /**
     * These wrapper, weaver and network switches are strings holding yes or no rather than
     * booleans, so readers compare text, and their setters accept any string.
     */
    private static final String DEFAULT_REQUEST_WRAPPER = "no";
    private static final String DEFAULT_RESPONSE_WRAPPER = "yes";
    private static final String DEFAULT_LOGGER_FILE_NAME = "";
    private static final String LOAD_CX_ASPECTJ_WEAVER = "yes";
    private static final String CONNECT_NETWORK = "yes";
    /**
     * A null default, so getDefaultApplicationName returns null until a name is set.
     */
    private static final String DEFAULT_APPLICATION_NAME = null;
    /**
     * Seeds three flags in the constructor: stackTraceUsed, stackTraceHeuristicUsed and
     * managerDiscoveryModeUsed all start true, then change independently through their setters.
     */
    private static final boolean STACK_TRACE_USED = true;
    private static final int ASPECTS_MAX_THRESHOLD_TIME = 10_000;
    private static final int ASPECT_JDBC_GET_STRING_TRACKING_LIMIT = 1_000;
    private static final boolean DEFAULT_DEBUG_AND_SEND_CACHE = false;
    /**
     * As a java.util.regex pattern, .* matches any text, including the empty string.
     */
    private static final String DEFAULT_APP_TAG_REGEXP = ".*";
    private static final boolean DEFAULT_METADATA_MANDATORY = false;
    private static final boolean DEFAULT_RETURN_IMMEDIATELY = false;

    private static final boolean DEFAULT_TRACE_ASPECTS = false;

    private static final boolean DEFAULT_ENABLE_BREADCRUMB_TRAILS = true;

    /**
     * Public and also reachable through isStackTraceUsed and setStackTraceUsed, so code may read
     * or write it directly without going through the setter.
     */
    public boolean stackTraceUsed;
    public boolean stackTraceHeuristicUsed;
    private boolean managerDiscoveryModeUsed;
    private String cxIastServer;
    private String securityHandlerUrl;
    private String managerUrl;
    private int threads;
    /**
     * Set at declaration, not in the constructor; true until setTrackingMode changes it.
     */
    private boolean trackingMode = true;
    private int maxStoredStringLength;
    /**
     * These interval fields are initialized at declaration, before the constructor body runs. Both
     * log-cleanup values start at -1.
     */
    private int heartbeatIntervalSeconds = 20;
    private int logCleanupIntervalDays = -1;
    private int logCleanupRunIntervalHours = -1;
    private int applicationSavedEventIntervalSeconds = 300; // corresponds to 5 mins
    /**
     * Default 1800 from the declaration; the constructor does not touch it.
     */
    private int applicationSavedEventMaxWaitTime = 1800;
    /**
     * keyName, like proxyURI, agentUuid and cacheFolderLocation, is never set by the constructor
     * and stays null until its setter runs.
     */
    private String keyName;
    private boolean skipSSLValidation = false;
    /**
     * Collections.emptyList() is immutable, so adding through the list returned by
     * getExcludedExtensions throws; supply a new list with setExcludedExtensions instead.
     */
    private List<String> excludedExtensions = Collections.emptyList();
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove on the list returned by
     * getNotTracedURLs throws UnsupportedOperationException. The two sample entries pair names
     * with :: and one uses * on the right.
     */
    private List<String> notTracedURLs = Arrays.asList("app1_dem::page1_demo", "app2_demo::*");
    /**
     * Also a fixed-size Arrays.asList list, holding a single element: the default project-name
     * constant.
     */
    private List<String> excludedParameters = Arrays.asList(DEFAULT_EXCLUDE_PROJECT_NAME);
    /**
     * Created at declaration so it already exists when the constructor puts the default rule into
     * it. It is a mutable, unsynchronized HashMap, and the getter hands out this same instance.
     */
    private Map<String, ExcludedRequestParameter> appToExcludedRequestParams = new HashMap<>();
    private int deepestTaintHistorySupport;
    private int maxSinksPerRequest;
    private int maxTaintedRangesPerSink;
    private int maxCharsDecompositionPerMethodSupport;
    private int packageDiscoveryLen;
    private boolean scanLogModeDebug;
    private String scanLogPath;
    private int executorMaxPoolSize;
    private int executorCorePoolSize;
    private int executorQueueCapacity;
    private boolean uploadZip;
    private String requestWrapper;
    private String responseWrapper;
    private String loggerFileName;
    private String loadCxAspectjWeaver;
    private String connectNetwork;
    private boolean propagationStringNewReference = true;
    private boolean debugAndSendCache;
    private String defaultApplicationName;
    private int aspectsMaxThresholdTime;
    private int aspectJdbcGetStringTrackingCounter;
    private boolean removeUnknownFiles;
    private int numOflogsToExport;
    private int agentRestConnectionTimeout;
    private int agentRestReadTimeout;
    private String proxyURI;
    private boolean multiValueEnabled;
    private boolean multiValueAdaptiveBehavior;
    private int maxRequestsWithoutDetectingLoad;
    private int timeSpanForDetectingLoad;
    private String MQAddress;
    private boolean MQEnabled;
    private String MQUser;
    /**
     * Runtime retention lets reflection over AgentConfig's fields find this marker on the password
     * field. The marker does not change what getMQPass returns.
     */
    @ConfidentialProperty
    private String MQPass;
    /**
     * No UUID is generated here, so the field stays null until setAgentUuid is called.
     */
    private UUID agentUuid;
    private String projectTagRegexp;
    private boolean metadataMandatory;
    /**
     * The constructor leaves these weaving-cache switches and the persist interval at Java
     * defaults: false for the booleans and 0 for the interval.
     */
    private boolean enableWeavedClassCache;
    private boolean enableExcludedClasses;
    private boolean traceAspects;
    private int excludedClassesPersistIntervalSec;
    private String cacheFolderLocation;
    private boolean printWeavingStatistics;
    private boolean enableBreadcrumbTrails;
    /**
     * Public and has a setter but no getter, so readers use this field directly; it starts false
     * in the constructor.
     */
    public boolean returnImmediately;

    /**
     * By the time this body runs, the field initializers have already created
     * appToExcludedRequestParams and set the declared defaults. The body then assigns every
     * remaining configurable field from the constants.
     */
    public AgentConfig() {

        // Taint-tracking limits are set first: history depth 100, sinks per request 200 and
        // tainted ranges per sink 50.
        this.deepestTaintHistorySupport = DEFAULT_DEEPEST_TAINT_HISTORY_SUPPORT;
        this.maxSinksPerRequest = DEFAULT_MAX_SINKS_PER_REQUEST;
        this.maxTaintedRangesPerSink = DEFAULT_MAX_TAINTED_RANGES_PER_SINK;
        this.agentRestConnectionTimeout = AGENT_REST_CONNECTION_TIMEOUT;
        this.agentRestReadTimeout = AGENT_REST_READ_TIMEOUT;
        this.maxCharsDecompositionPerMethodSupport = MAX_CHARS_DECOMPOSITION_PER_METHOD_SUPPORT;

        this.cxIastServer = DEFAULT_CX_IAST_SERVER;
        this.securityHandlerUrl = DEFAULT_SECURITY_HANDLER_LOCATION;
        this.threads = DEFAULT_NUM_OF_THREADS;
        this.managerUrl = DEFAULT_MANAGER_LOCATION;
        this.maxStoredStringLength = DEFAULT_MAX_STORED_STRING_LENGTH;
        // Seeds one exclusion rule keyed by the default project-name constant, with URL, parameter
        // and value from the matching constants and location -1. Calling
        // setAppToExcludedRequestParams later drops this entry along with the rest of the map.
        this.appToExcludedRequestParams.put(DEFAULT_EXCLUDE_PROJECT_NAME, new ExcludedRequestParameter(DEFAULT_EXCLUDE_PROJECT_URL, DEFAULT_EXCLUDE_PROJECT_LOCATION, DEFAULT_EXCLUDE_PROJECT_PARAM, DEFAULT_EXCLUDE_PROJECT_VALUE));
        this.packageDiscoveryLen = DEFAULT_PACKAGE_DISCOVERY_LEN;
        // Assigned explicitly, although false is already the field's Java default.
        this.scanLogModeDebug = false;
        this.scanLogPath = DEFAULT_SCAN_LOG_PATH;
        this.executorMaxPoolSize = DEFAULT_EXECUTOR_MAX_POOL_SIZE;
        this.executorCorePoolSize = DEFAULT_EXECUTOR_CORE_POOL_SIZE;
        this.executorQueueCapacity = DEFAULT_EXECUTOR_QUEUE_CAPACITY;
        this.uploadZip = DEFAULT_UPLOAD_ZIP_FLAG;
        this.requestWrapper = DEFAULT_REQUEST_WRAPPER;
        this.responseWrapper = DEFAULT_RESPONSE_WRAPPER;
        this.loggerFileName = DEFAULT_LOGGER_FILE_NAME;
        this.loadCxAspectjWeaver = LOAD_CX_ASPECTJ_WEAVER;
        this.connectNetwork =  CONNECT_NETWORK;
        this.stackTraceUsed = STACK_TRACE_USED;
        this.stackTraceHeuristicUsed = STACK_TRACE_USED;
        this.managerDiscoveryModeUsed = STACK_TRACE_USED;
        this.debugAndSendCache = DEFAULT_DEBUG_AND_SEND_CACHE;
        this.defaultApplicationName = DEFAULT_APPLICATION_NAME;
        this.aspectsMaxThresholdTime = ASPECTS_MAX_THRESHOLD_TIME;
        this.aspectJdbcGetStringTrackingCounter = ASPECT_JDBC_GET_STRING_TRACKING_LIMIT;
        // removeUnknownFiles and the two multi-value flags are hard-coded true here rather than
        // taken from named constants.
        this.removeUnknownFiles = true;
        this.numOflogsToExport = DEFAULT_NUMBER_OF_LOGS_TO_EXPORT;
        this.multiValueEnabled = true;
        this.multiValueAdaptiveBehavior = true;
        // The load-detection defaults, 30 and 3000, are literals with no named constant.
        this.maxRequestsWithoutDetectingLoad = 30;
        this.timeSpanForDetectingLoad = 3000;

        // The MQ settings go through their setters instead of direct assignment. Those setters
        // only assign, so the result is the same as for the other fields. Messaging starts
        // disabled.
        this.setMQAddress("tcp://localhost:61616");
        this.setMQEnabled(false);
        this.setMQUser("admin");
        this.setMQPass("<MQ_PASSWORD>");
        this.setProjectTagRegexp(DEFAULT_APP_TAG_REGEXP);
        this.setMetadataMandatory(DEFAULT_METADATA_MANDATORY);
        this.returnImmediately = DEFAULT_RETURN_IMMEDIATELY;
        // traceAspects starts false; getTraceAspects reads it back.
        this.traceAspects = DEFAULT_TRACE_ASPECTS;

        this.enableBreadcrumbTrails = DEFAULT_ENABLE_BREADCRUMB_TRAILS;
    }

    public String getCxIastServer() {
        return cxIastServer;
    }

    /**
     * Replaces only the server value. securityHandlerUrl and managerUrl keep what they held, so if
     * they should follow a new server, call setSecurityHandlerUrl and setManagerUrl as well.
     */
    public void setCxIastServer(String cxIastServer) {
        this.cxIastServer = cxIastServer;
    }

    public void setSecurityHandlerUrl(String url) {
        this.securityHandlerUrl = url;
    }

    public String getSecurityHandlerUrl() {
        return this.securityHandlerUrl;
    }

    public int getThreads() {
        return this.threads;
    }

    /**
     * Stores the count as given, with no range check, so zero or negative values reach whatever
     * reads getThreads.
     */
    public void setThreads(int threads) {
        this.threads = threads;
    }

    public String getManagerUrl() {
        return this.managerUrl;
    }

    public void setManagerUrl(String managerUrl) {
        this.managerUrl = managerUrl;
    }

    public boolean isTrackingMode() {
        return this.trackingMode;
    }

    public void setTrackingMode(boolean trackingMode) {
        this.trackingMode = trackingMode;
    }

    public boolean isPropagationStringNewReference() {
        return this.propagationStringNewReference;
    }

    public void setPropagationStringNewReference(boolean propagationStringNewReference) {
        this.propagationStringNewReference = propagationStringNewReference;
    }

    public int getMaxStoredStringLength() {
        return this.maxStoredStringLength;
    }

    /**
     * Replaces the constructor default of 1000; any int is accepted.
     */
    public void setMaxStoredStringLength(int maxStoredStringLength) {
        this.maxStoredStringLength = maxStoredStringLength;
    }

    public int getHeartbeatIntervalSeconds() {
        return this.heartbeatIntervalSeconds;
    }

    public void setHeartbeatIntervalSeconds(int heartbeatIntervalSeconds) {
        this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
    }

    public int getApplicationSavedEventIntervalSeconds() {
        return applicationSavedEventIntervalSeconds;
    }

    public void setApplicationSavedEventIntervalSeconds(int applicationSavedEventIntervalSeconds) {
        this.applicationSavedEventIntervalSeconds = applicationSavedEventIntervalSeconds;
    }

    public int getApplicationSavedEventMaxWaitTime() {
        return applicationSavedEventMaxWaitTime;
    }

    public void setApplicationSavedEventMaxWaitTime(int applicationSavedEventMaxWaitTime) {
        this.applicationSavedEventMaxWaitTime = applicationSavedEventMaxWaitTime;
    }

    /**
     * Returns the stored list itself, not a copy, so callers share it with this configuration.
     */
    public List<String> getNotTracedURLs() {
        return this.notTracedURLs;
    }

    /**
     * Keeps the caller's list reference, so changing that list afterwards also changes this
     * configuration.
     */
    public void setNotTracedURLs(List<String> notTracedURLs) {
        this.notTracedURLs = notTracedURLs;
    }

    public List<String> getExcludedExtensions() {
        return this.excludedExtensions;
    }

    public void setExcludedExtensions(List<String> excludedExtensions) {
        this.excludedExtensions = excludedExtensions;
    }

    public List<String> getExcludedParameters() {
        return this.excludedParameters;
    }

    public void setExcludedParameters(List<String> excludedParameters) {
        this.excludedParameters = excludedParameters;
    }

    /**
     * Returns the live map, so a put through it alters the configuration directly.
     */
    public Map<String, ExcludedRequestParameter> getAppToExcludedRequestParams() {
        return this.appToExcludedRequestParams;
    }

    /**
     * Replaces the whole map, including the default entry added by the constructor; a null
     * argument is stored as is.
     */
    public void setAppToExcludedRequestParams(Map<String, ExcludedRequestParameter> appToExcludedRequestParams) {
        this.appToExcludedRequestParams = appToExcludedRequestParams;
    }

    public int getDeepestTaintHistorySupport() {
        return this.deepestTaintHistorySupport;
    }

    public void setDeepestTaintHistorySupport(int deepestTaintHistorySupport) {
        this.deepestTaintHistorySupport = deepestTaintHistorySupport;
    }

    public int getMaxSinksPerRequest() {
        return this.maxSinksPerRequest;
    }

    public void setMaxSinksPerRequest(int maxSinksPerRequest) {
        this.maxSinksPerRequest = maxSinksPerRequest;
    }

    public int getMaxTaintedRangesPerSink() {
        return this.maxTaintedRangesPerSink;
    }

    public void setMaxTaintedRangesPerSink(int maxTaintedRangesPerSink) {
        this.maxTaintedRangesPerSink = maxTaintedRangesPerSink;
    }

    public int getAgentRestConnectionTimeout() {
        return this.agentRestConnectionTimeout;
    }

    public void setAgentRestConnectionTimeout(int agentRestConnectionTimeout) {
        this.agentRestConnectionTimeout = agentRestConnectionTimeout;
    }

    public int getAgentRestReadTimeout() {
        return this.agentRestReadTimeout;
    }

    public void setAgentRestReadTimeout(int agentRestReadTimeout) {
        this.agentRestReadTimeout = agentRestReadTimeout;
    }

    /**
     * Null unless set, since neither the declaration nor the constructor gives a default.
     */
    public String getProxyURI() {
        return this.proxyURI;
    }

    public void setProxyURI(String proxyURI) {
        this.proxyURI = proxyURI;
    }

    public int getMaxCharsDecompositionPerMethodSupport() {
        return this.maxCharsDecompositionPerMethodSupport;
    }

    public void setMaxCharsDecompositionPerMethodSupport(int maxCharsDecompositionPerMethodSupport) {
        this.maxCharsDecompositionPerMethodSupport = maxCharsDecompositionPerMethodSupport;
    }

    public int getPackageDiscoveryLen() {
        return this.packageDiscoveryLen;
    }

    public void setPackageDiscoveryLen(int packageDiscoveryLen) {
        this.packageDiscoveryLen = packageDiscoveryLen;
    }

    public boolean isScanLogModeDebug() {
        return this.scanLogModeDebug;
    }

    public void setScanLogModeDebug(boolean scanLogModeDebug) {
        this.scanLogModeDebug = scanLogModeDebug;
    }

    public String getScanLogPath() {
        return scanLogPath;
    }

    public void setScanLogPath(String scanLogPath) {
        this.scanLogPath = scanLogPath;
    }

    /**
     * Starts at 10_000 from the constructor.
     */
    public int getAspectsMaxThresholdTime() {
        return this.aspectsMaxThresholdTime;
    }

    public void setAspectsMaxThresholdTime(int aspectsMaxThresholdTime) {
        this.aspectsMaxThresholdTime = aspectsMaxThresholdTime;
    }

    /**
     * Starts at 1_000 from the constructor.
     */
    public int getAspectJdbcGetStringTrackingCounter() {
        return this.aspectJdbcGetStringTrackingCounter;
    }

    public void setAspectJdbcGetStringTrackingCounter(int aspectJdbcGetStringTrackingCounter) {
        this.aspectJdbcGetStringTrackingCounter = aspectJdbcGetStringTrackingCounter;
    }

    public boolean isRemoveUnknownFiles() {
        return removeUnknownFiles;
    }

    public void setRemoveUnknownFiles(boolean removeUnknownFiles) {
        this.removeUnknownFiles = removeUnknownFiles;
    }

    /**
     * Returns the stored text, yes by default, not a boolean.
     */
    public String getConnectNetwork() {
        return connectNetwork;
    }

    public void setConnectNetwork(String connectNetwork) {
        this.connectNetwork = connectNetwork;
    }

    public String getLoadCxAspectjWeaver() {
        return loadCxAspectjWeaver;
    }

    public void setLoadCxAspectjWeaver(String loadCxAspectjWeaver) {
        this.loadCxAspectjWeaver = loadCxAspectjWeaver;
    }

    /**
     * The max pool size starts at 128, the core size at 16 and the queue capacity at 1_000_000;
     * the setters below change each one separately.
     */
    public int getExecutorMaxPoolSize() {
        return executorMaxPoolSize;
    }

    public void setExecutorMaxPoolSize(int executorMaxPoolSize) {
        this.executorMaxPoolSize = executorMaxPoolSize;
    }

    public int getExecutorCorePoolSize() {
        return executorCorePoolSize;
    }

    public void setExecutorCorePoolSize(int executorCorePoolSize) {
        this.executorCorePoolSize = executorCorePoolSize;
    }

    public int getExecutorQueueCapacity() {
        return executorQueueCapacity;
    }

    public void setExecutorQueueCapacity(int executorQueueCapacity) {
        this.executorQueueCapacity = executorQueueCapacity;
    }

    /**
     * Read back through isUploadZipEnabled rather than through a getter named after this setter;
     * the default is true.
     */
    public void setUploadZip(boolean uploadZip) {
        this.uploadZip = uploadZip;
    }

    /**
     * Accepts any string. The defaults are no for the request wrapper and yes for the response
     * wrapper.
     */
    public void setRequestWrapper(String requestWrapper) {
        this.requestWrapper = requestWrapper;
    }

    public void setResponseWrapper(String responseWrapper) {
        this.responseWrapper = responseWrapper;
    }

    public void setLoggerFileName(String loggerFileName) {
        this.loggerFileName = loggerFileName;
    }

    /**
     * False after construction.
     */
    public boolean isDebugAndSendCache() {
        return debugAndSendCache;
    }

    public void setDebugAndSendCache(boolean debugAndSendCache) {
        this.debugAndSendCache = debugAndSendCache;
    }

    public String getLoggerFileName() {
        return loggerFileName;
    }

    /**
     * Returns the value stored by setUploadZip.
     */
    public boolean isUploadZipEnabled() {
        return this.uploadZip;
    }

    public String getRequestWrapper() {
        return this.requestWrapper;
    }

    public String getResponseWrapper() { return this.responseWrapper; }

    /**
     * Returns the same value as the public stackTraceUsed field.
     */
    public boolean isStackTraceUsed() {
        return stackTraceUsed;
    }

    public void setStackTraceUsed(boolean stackTraceUsed) {
        this.stackTraceUsed = stackTraceUsed;
    }

    public String getDefaultApplicationName() {
        return defaultApplicationName;
    }

    public void setDefaultApplicationName(String defaultApplicationName) {
        this.defaultApplicationName = defaultApplicationName;
    }

    public int getNumOflogsToExport() {
        return numOflogsToExport;
    }

    public void setNumOflogsToExport(int numOflogsToExport) {
        this.numOflogsToExport = numOflogsToExport;
    }

    public boolean isStackTraceHeuristicUsed() {
        return stackTraceHeuristicUsed;
    }

    public void setStackTraceHeuristicUsed(boolean stackTraceHeuristicUsed) {
        this.stackTraceHeuristicUsed = stackTraceHeuristicUsed;
    }

    /**
     * Private, unlike the two stack-trace flags, and true after construction.
     */
    public boolean isManagerDiscoveryModeUsed() {
        return managerDiscoveryModeUsed;
    }

    public void setManagerDiscoveryModeUsed(boolean managerDiscoveryModeUsed) {
        this.managerDiscoveryModeUsed = managerDiscoveryModeUsed;
    }

    public boolean isMultiValueEnabled() {
        return multiValueEnabled;
    }

    public void setMultiValueEnabled(boolean multiValueEnabled) {
        this.multiValueEnabled = multiValueEnabled;
    }

    public boolean isMultiValueAdaptiveBehavior() {
        return multiValueAdaptiveBehavior;
    }

    public void setMultiValueAdaptiveBehavior(boolean multiValueAdaptiveBehavior) {
        this.multiValueAdaptiveBehavior = multiValueAdaptiveBehavior;
    }

    public int getMaxRequestsWithoutDetectingLoad() {
        return maxRequestsWithoutDetectingLoad;
    }

    public void setMaxRequestsWithoutDetectingLoad(int maxRequestsWithoutDetectingLoad) {
        this.maxRequestsWithoutDetectingLoad = maxRequestsWithoutDetectingLoad;
    }

    public int getTimeSpanForDetectingLoad() {
        return timeSpanForDetectingLoad;
    }

    public void setTimeSpanForDetectingLoad(int timeSpanForDetectingLoad) {
        this.timeSpanForDetectingLoad = timeSpanForDetectingLoad;
    }

    public String getMQAddress() {
        return MQAddress;
    }

    public void setMQAddress(String MQAddress) {
        this.MQAddress = MQAddress;
    }

    /**
     * False after construction, so messaging stays off until setMQEnabled(true) is called.
     */
    public boolean isMQEnabled() {
        return MQEnabled;
    }

    public void setMQEnabled(boolean MQEnabled) {
        this.MQEnabled = MQEnabled;
    }

    public String getMQUser() {
        return MQUser;
    }

    public void setMQUser(String MQUser) {
        this.MQUser = MQUser;
    }

    /**
     * Returns the field unchanged. The ConfidentialProperty marker sits on the field, not on this
     * method, so code looking for it must inspect fields.
     */
    public String getMQPass() {
        return MQPass;
    }

    public void setMQPass(String MQPass) {
        this.MQPass = MQPass;
    }

    /**
     * Null unless setAgentUuid has run.
     */
    public UUID getAgentUuid() {
        return agentUuid;
    }

    public void setAgentUuid(UUID agentUuid) {
        this.agentUuid = agentUuid;
    }

    public String getKeyName() { return keyName; }

    public void setKeyName(String keyName) { this.keyName = keyName; }

    /**
     * Uses a get prefix although the value is boolean; it is false from the declaration.
     */
    public boolean getSkipSSLValidation() {
        return skipSSLValidation;
    }

    public void setSkipSSLValidation(boolean skipSSLValidation) {
        this.skipSSLValidation = skipSSLValidation;
    }


    /**
     * Returns -1 unless a value has been set.
     */
    public int getLogCleanupIntervalDays() {
        return logCleanupIntervalDays;
    }

    public void setLogCleanupIntervalDays(int logCleanupIntervalDays) {
        this.logCleanupIntervalDays = logCleanupIntervalDays;
    }

    /**
     * Also -1 unless a value has been set.
     */
    public int getLogCleanupRunIntervalHours() {
        return logCleanupRunIntervalHours;
    }

    public void setLogCleanupRunIntervalHours(int logCleanupRunIntervalHours) {
        this.logCleanupRunIntervalHours = logCleanupRunIntervalHours;
    }

    /**
     * Returns .* after construction, because the constructor calls setProjectTagRegexp with that
     * constant.
     */
    public String getProjectTagRegexp() {
        return projectTagRegexp;
    }

    public void setProjectTagRegexp(String projectTagRegexp) { this.projectTagRegexp = projectTagRegexp; }

    /**
     * False after construction.
     */
    public boolean isMetadataMandatory() {
        return metadataMandatory;
    }

    public void setMetadataMandatory(boolean metadataMandatory) {
        this.metadataMandatory = metadataMandatory;
    }

    /**
     * False until set, because the constructor does not assign it.
     */
    public boolean isEnableWeavedClassCache() {
        return enableWeavedClassCache;
    }

    public void setEnableWeavedClassCache(boolean enableWeavedClassCache) {
        this.enableWeavedClassCache = enableWeavedClassCache;
    }

    public boolean isEnableExcludedClasses() {
        return enableExcludedClasses;
    }

    public void setEnableExcludedClasses(boolean enableExcludedClasses) {
        this.enableExcludedClasses = enableExcludedClasses;
    }

    /**
     * Returns 0 until set, the Java default for int.
     */
    public int getExcludedClassesPersistIntervalSec() {
        return excludedClassesPersistIntervalSec;
    }

    public void setExcludedClassesPersistIntervalSec(int excludedClassesPersistIntervalSec) {
        this.excludedClassesPersistIntervalSec = excludedClassesPersistIntervalSec;
    }

    /**
     * Null until set.
     */
    public String getCacheFolderLocation() {
        return cacheFolderLocation;
    }

    public void setCacheFolderLocation(String cacheFolderLocation) {
        this.cacheFolderLocation = cacheFolderLocation;
    }

    /**
     * False until set.
     */
    public boolean isPrintWeavingStatistics() {
        return printWeavingStatistics;
    }

    public void setPrintWeavingStatistics(boolean printWeavingStatistics) {
        this.printWeavingStatistics = printWeavingStatistics;
    }

    /**
     * True after construction, from its constant.
     */
    public boolean isEnableBreadcrumbTrails() {
        return enableBreadcrumbTrails;
    }

    public void setEnableBreadcrumbTrails(boolean enableBreadcrumbTrails) {
        this.enableBreadcrumbTrails = enableBreadcrumbTrails;
    }

    /**
     * This setter is the only method that writes returnImmediately; reads go through the public
     * field.
     */
    public void setReturnImmediately(boolean returnImmediately) {
        this.returnImmediately = returnImmediately;
    }

    public void setTraceAspects(boolean traceAspects) {
        this.traceAspects = traceAspects;
    }

    /**
     * Returns the flag stored by setTraceAspects; false after construction.
     */
    public boolean getTraceAspects() {
        return traceAspects;
    }

    /**
     * One exclusion rule made of a URL suffix, an int location, and a parameter name with its
     * value. Being static, it needs no AgentConfig instance. It does not override equals or
     * hashCode, so two rules with equal values are still distinct keys or elements.
     */
    public static class ExcludedRequestParameter {

        private String urlSuffix;
        private int paramLocation;
        private String requestIdentifierParam;
        private String requestIdentifierValue;

        /**
         * Leaves the three strings null and paramLocation at 0, so a rule built this way must be
         * filled through the setters.
         */
        public ExcludedRequestParameter(){}

        /**
         * Assigns the four values as given, with no checks.
         */
        public ExcludedRequestParameter(String urlSuffix, int paramLocation, String requestIdentifierParam, String requestIdentifierValue) {
            this.urlSuffix = urlSuffix;
            this.paramLocation = paramLocation;
            this.requestIdentifierParam = requestIdentifierParam;
            this.requestIdentifierValue = requestIdentifierValue;
        }

        public String getUrlSuffix() {
            return urlSuffix;
        }

        public void setUrlSuffix(String urlSuffix) {
            this.urlSuffix = urlSuffix;
        }

        /**
         * Stores any int; the constructor's default rule uses -1, and a rule from the no-arg
         * constructor starts at 0.
         */
        public int getParamLocation() {
            return paramLocation;
        }

        public void setParamLocation(int paramLocation) {
            this.paramLocation = paramLocation;
        }

        public String getRequestIdentifierParam() {
            return requestIdentifierParam;
        }

        public void setRequestIdentifierParam(String requestIdentifierParam) {
            this.requestIdentifierParam = requestIdentifierParam;
        }

        public String getRequestIdentifierValue() {
            return requestIdentifierValue;
        }

        public void setRequestIdentifierValue(String requestIdentifierValue) {
            this.requestIdentifierValue = requestIdentifierValue;
        }
    }

}
