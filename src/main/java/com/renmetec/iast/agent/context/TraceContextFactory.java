/*
 * Keeps the agent's tracing state: a per-thread TraceContext for the current request, shared
 * registries that map application names to project ids and scan ids, per-scan counters of
 * in-flight threads and sink events, API discovery mappings, and weak caches of tainted objects
 * and buffer copies. startTraceContext builds a context with fresh trackers, copies in the
 * application's cached tainted objects, and publishes it both in the thread-local and as
 * globalTraceContext. resetContext swaps both thread-locals for empty ones. A scan must first be
 * registered through updateTracedApplicationScanId; until then, scan-id lookups yield -1 and
 * counter and signal lookups yield null. getSinkEvents waits on a per-scan Condition, which
 * decrementThreadCounter signals, for a bounded time before it reads the sink count. API endpoints
 * stored by setApplicationApis are bound to an application id in sendInitialApiDiscoveryEvent,
 * counted in registerApiCall and zeroed in printAndResetApis.
 */
package com.renmetec.iast.agent.context;

import com.renmetec.iast.agent.configuration.ScanLoggerConfig;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.events.ApiDiscoveryEventRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.handler.BackendServiceHandler;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.trackers.ThreadByteArrayTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadCharArrayTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadGeneralObjectTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadGlobalBuilderTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadMethodInvocationDataTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringBufferTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringBuilderTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadWriterTracker;
import com.renmetec.iast.agent.utils.ApiDiscoverySpringUtils;
import com.renmetec.iast.agent.utils.ApplicationDetails;
import com.renmetec.iast.agent.utils.WeakIdentityHashMap;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.SinkData;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.renmetec.repackaged.google.common.collect.BiMap;
import com.renmetec.repackaged.google.common.collect.HashBiMap;
import com.renmetec.repackaged.google.common.collect.Iterables;
import com.renmetec.repackaged.google.common.collect.Maps;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Used as one shared instance held in the static field factory. Instance fields are therefore
 * shared by every thread, while the state of a single request lives in the two thread-locals.
 */
public class TraceContextFactory {

    /**
     * Returned by getApplicationScanId when an application has no usable scan. The counter and
     * signal lookups return null for this value, so callers skip counting.
     */
    public static final int INVALID_SCAN_ID = -1;

    /**
     * Upper bound for a single await in getSinkEvents, in milliseconds.
     */
    private static final int SCAN_STOP_WAIT_TINE = 1000;
    /**
     * Total wait budget of getSinkEvents, in milliseconds. With no signals arriving, this is about
     * ten one-second awaits.
     */
    private static final int SCAN_STOP_TOTAL_WAIT_TINE = 10000;
    /**
     * Static, so request ids are unique across the whole agent; incrementAndGet makes the first id
     * 1.
     */
    private static final AtomicInteger requestCount = new AtomicInteger(0);


    /**
     * Keyed by application name. The ScanInfo values are mutable, and resetScanId and isFirstRun
     * change them in place.
     */
    private final Map<String, ScanInfo> tracedApplicationScanInfos = new ConcurrentHashMap<String, ScanInfo>();

    /**
     * Bidirectional name-to-project-id map. A Guava BiMap rejects binding an id that is already
     * held by another name by throwing IllegalArgumentException, which the try blocks of the
     * callers catch and log.
     */
    private final BiMap<String, Long> tracedAppNamesToIds = Maps.synchronizedBiMap(HashBiMap.create());

    /**
     * Filled lazily by getApplicationDetails, one instance per application name.
     */
    private final ConcurrentMap<String, ApplicationDetails> tracedApplicationDetails = new ConcurrentHashMap<>();

    /**
     * Writes into the context started most recently by any thread; globalTraceContext stays null
     * until the first startTraceContext.
     */
    public void setGlobalTraceContextRequestHash(int requestHash) {
        globalTraceContext.requestHashBasedOnClassAndMethod = requestHash;
    }

    /**
     * Every thread gets an empty TraceContext on its first get, so getContext and shouldTrace
     * receive a context even on threads where no request was started.
     */
    public static final ThreadLocal<TraceContext> container = new ThreadLocal<TraceContext>() {
        protected TraceContext initialValue() {
            return new TraceContext();
        }
    };

    /**
     * Last context published by startTraceContext on any thread; it is a plain field shared by all
     * threads.
     */
    public TraceContext globalTraceContext;
    public boolean isFirstRequestUpdated = false;
    public boolean isVertX = false;
    /**
     * With the default childValue, a thread created by another thread receives the same
     * InheritedTraceContext object, so parent and children share one record until one of them sets
     * a new one.
     */
    public static final ThreadLocal<InheritedTraceContext> inheritedTraceContext = new InheritableThreadLocal<InheritedTraceContext>() {
        protected InheritedTraceContext initialValue() {
            return new InheritedTraceContext();
        }
    };

    public static final TraceContextFactory factory = new TraceContextFactory();
    /**
     * One lock is shared by all scans; every per-scan Condition is created from it, so both await
     * and signal must hold this lock.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Scan id to the Condition that getSinkEvents waits on; entries are created on first lookup
     * and not removed here.
     */
    private static final ConcurrentMap<Long, Condition> scanRequestSignal = new ConcurrentHashMap<>();
    /**
     * Scan id to the number of request threads currently counted for that scan.
     */
    private static final ConcurrentMap<Long, AtomicInteger> scanThreadCounter = new ConcurrentHashMap<>();
    /**
     * Scan id to the number of sink events recorded for that scan.
     */
    private static final ConcurrentMap<Long, AtomicInteger> scanSinkEventCounter = new ConcurrentHashMap<>();
    /**
     * Application id to its endpoints and their invocation counts; an entry is built once by
     * updateApiInvocationCounterPerAppMap and dropped by removeApplication.
     */
    public final static ConcurrentMap<Long, Map<RestApiEndpoint, AtomicLong>> apiInvocationCounterPerApp = new ConcurrentHashMap<>();
    /**
     * Key given to setApplicationApis, which findRestApiEndpointsByAppId compares with
     * class-loader strings and application names, mapped to the endpoints registered under it.
     */
    public final static ConcurrentMap<String, Map<RestApiEndpoint, AtomicLong>> classloader2Apis = new ConcurrentHashMap<>();
    /**
     * The same mappings, minus those a new scan has matched to an application; whatever remains is
     * logged as unused.
     */
    private final static ConcurrentMap<String, Map<RestApiEndpoint, AtomicLong>> unmatchedClassloader2Apis = new ConcurrentHashMap<>();
    /**
     * Application id to whether the initial discovery event was sent; a missing entry means the
     * application's endpoint mapping has not been built yet.
     */
    private final static ConcurrentMap<Long, Boolean> applicationInitialApiDiscoveryEventSent = new ConcurrentHashMap<>();
    /**
     * Application id to tainted objects kept across requests; writes happen under
     * synchronized(this).
     */
    private final ConcurrentMap<Long, WeakIdentityHashMap<Object, PropagationInfo>> cachedPropagatedObjectsPerApp = new ConcurrentHashMap<>();
    private static final Object propagatedBuffersLock = new Object();
    /**
     * Maps buffer objects to StringBuilder copies of their content; writes go through
     * propagatedBuffersLock, while reads take no lock.
     */
    public WeakIdentityHashMap<Object, StringBuilder> propagatedBuffers = new WeakIdentityHashMap<>();
    /**
     * -1 means no port has been set; see isValidPort.
     */
    public int agentPort = -1;
    public Map<String, RequestEntryMetadata> appToRequestEntryMetadataMap = new HashMap<String, RequestEntryMetadata>();

    public static TraceContextFactory getFactory() {
        return factory;
    }

    /**
     * Reads the current thread's context; on a thread with no started request, this is the flag of
     * the default empty context.
     */
    public static boolean shouldTrace() {
        return container.get().shouldTrace;
    }

    /**
     * The application id falls back to -1 and the scan id to -1 when the application is not
     * registered, and each call draws a fresh request id. All trackers except the writer tracker
     * receive the new context before it is published.
     */
    public void startTraceContext(String requestURL, String applicationName, TraceContextKind kind) {
        try {
            Long appId = tracedAppNamesToIds.get(applicationName);
            TraceContext traceContext = new TraceContext(
                    appId == null ? -1 : appId,
                    getTracedApplicationScanId(applicationName),
                    generateNewRequestId(),
                    requestURL,
                    applicationName,
                    kind);

            ThreadStringTracker threadStringTracker = new ThreadStringTracker(traceContext);

            traceContext.startTimeRequest = System.nanoTime();
            traceContext.setThreadStringTracker(threadStringTracker);

            traceContext.setThreadGlobalBuilderTracker(new ThreadGlobalBuilderTracker(traceContext));
            traceContext.setThreadStringBuilderTracker(new ThreadStringBuilderTracker(traceContext));
            traceContext.setThreadStringBufferTracker(new ThreadStringBufferTracker(traceContext));
            traceContext.setThreadWriterTracker(new ThreadWriterTracker());
            traceContext.setThreadCharArrayTracker(new ThreadCharArrayTracker(traceContext));
            traceContext.setThreadByteArrayTracker(new ThreadByteArrayTracker(traceContext));
            traceContext.threadGeneralObjectTracker = new ThreadGeneralObjectTracker(traceContext);
            traceContext.setThreadMethodInvocationDataTracker(new ThreadMethodInvocationDataTracker(traceContext));
            // Runs even when the scan id is -1, that is, for applications without an active scan.
            ScanLoggerConfig.setScanLogger(traceContext.getApplicationName(), traceContext.getScanId());

            // Only registered applications have a cache. The copy runs under the same monitor as
            // updateCachedPropagatedObjectsIfTainted, so entries are not added to the cache while
            // it is being copied.
            if (appId != null && appId != -1) {
                WeakIdentityHashMap<Object, PropagationInfo> cachedMap = getCacheTaintedObjectsPerApp(appId);
                if (cachedMap != null) {
                    synchronized (this) {
                        for (Map.Entry<Object, PropagationInfo> propagationInfoEntry : cachedMap.entrySet()) {
                            traceContext.propagatedObjects.put(propagationInfoEntry.getKey(), propagationInfoEntry.getValue());
                        }
                    }
                }
            }

            // Published only after every tracker is attached. If an exception occurs earlier, it
            // is logged and the thread keeps its previous context.
            container.set(traceContext);
            // The threads this request builds share a record of its own, not the one the thread
            // inherited from its creator along with that creator's other threads.
            inheritedTraceContext.set(new InheritedTraceContext());

            globalTraceContext = traceContext;
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Each step has its own try, so a failure in removing still lets the fresh contexts be set and
     * the scan logger cleared. After the call, the thread holds a default TraceContext and an
     * InheritedTraceContext it no longer shares with its creator.
     */
    public void resetContext() {
        try{

            // Clean the context
            try {
                container.remove();
                inheritedTraceContext.remove();
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }
            try {
                container.set(new TraceContext());
                inheritedTraceContext.set(new InheritedTraceContext());
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }
            try {
                ScanLoggerConfig.clearScanLogger();
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }
        }
        catch (Exception exception){
            LoggerWrapper.error(exception);
        }
    }

    public TraceContext getContext() {
        return container.get();
    }

    /**
     * A new ScanInfo replaces any previous one, so firstRun becomes true again. If the id put
     * fails, the scan info is already stored but the name-to-id mapping is not, and sink events
     * are not sent.
     */
    public void updateTracedApplicationScanId(String applicationName, long projectId, long scanId) {
        try {
            tracedApplicationScanInfos.put(applicationName, new ScanInfo(scanId));
            tracedAppNamesToIds.put(applicationName, projectId);
            BackendServiceHandler.sendSinkEvents(applicationName);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Also drops the API counters and the initial-event flag, so the next
     * sendInitialApiDiscoveryEvent rebuilds the endpoint mapping; the per-scan counters and
     * classloader2Apis are left untouched.
     */
    public void removeApplication(String applicationName) {
        try {
            tracedApplicationScanInfos.remove(applicationName);
            final Long removedAppId = tracedAppNamesToIds.remove(applicationName);
            if (removedAppId != null) {
                apiInvocationCounterPerApp.remove(removedAppId);
                applicationInitialApiDiscoveryEventSent.remove(removedAppId);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Changes only the name-to-id mapping and leaves the scan info as it is.
     */
    public void updateTracedApplicationId(String applicationName, long applicationId) {
        try {
            tracedAppNamesToIds.put(applicationName, applicationId);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Creates the application's cache on the first call even when the info is not tainted, but
     * stores only tainted entries; a null info is ignored. A later put for the same key replaces
     * the earlier info.
     */
    public synchronized void updateCachedPropagatedObjectsIfTainted(long appId, Object key, PropagationInfo propagationInfo) {
        if (propagationInfo == null) {
            return;
        }

        cachedPropagatedObjectsPerApp.putIfAbsent(appId, new WeakIdentityHashMap<Object, PropagationInfo>());
        WeakIdentityHashMap<Object, PropagationInfo> propagatedObjects = cachedPropagatedObjectsPerApp.get(appId);
        if (propagationInfo.getTaintInfo().isTainted()) {
            propagatedObjects.put(key, propagationInfo);
        }
    }

    private WeakIdentityHashMap<Object, PropagationInfo> getCacheTaintedObjectsPerApp(long appId) {
        return cachedPropagatedObjectsPerApp.get(appId);
    }

    /**
     * Returns null when the application has no cache or the value has no entry in it.
     */
    public PropagationInfo getCacheTaintedObjectsPerApp(long appId, String value) {
        PropagationInfo propagationInfo = null;
        WeakIdentityHashMap<Object, PropagationInfo> map = cachedPropagatedObjectsPerApp.get(appId);
        if (null != map) {
            propagationInfo = map.get(value);
        }
        return propagationInfo;
    }

    /**
     * Null when no name is bound to the id.
     */
    public String getApplicationNameById(long applicationID) {
        return tracedAppNamesToIds.inverse().get(applicationID);
    }

    /**
     * -1 for an unknown name, the same value startTraceContext uses.
     */
    public long getApplicationIdByName(String applicationName) {
        try {
            final Long applicationId = tracedAppNamesToIds.get(applicationName);
            return applicationId == null ? -1 : applicationId;
        } catch (Exception e) {
            LoggerWrapper.error(e);
            return -1;
        }
    }

    /**
     * putIfAbsent keeps the first instance, so concurrent callers share one ApplicationDetails; a
     * spare instance is still constructed on every call.
     */
    public ApplicationDetails getApplicationDetails(String applicationName){
        tracedApplicationDetails.putIfAbsent(applicationName, new ApplicationDetails(applicationName));

        return tracedApplicationDetails.get(applicationName);
    }

    /**
     * Unlike removeApplication, this keeps the id mapping, so id lookups still succeed while
     * getApplicationScanId returns INVALID_SCAN_ID.
     */
    public void removeTracedApplication(String applicationName) {
        try {
            tracedApplicationScanInfos.remove(applicationName);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Yields -1 for no registration, for a null scan id and for a scan already cleared by
     * resetScanId.
     */
    public long getTracedApplicationScanId(String applicationName) {
        try {
            final ScanInfo si = tracedApplicationScanInfos.get(applicationName);
            if (si == null) {
                return -1;
            }

            final Long scanId = si.scanId;

            return scanId == null ? -1 : scanId;
        } catch (Exception e) {
            LoggerWrapper.error(e);
            return -1;
        }
    }

    /**
     * Returns true once per registered scan and then false until updateTracedApplicationScanId
     * stores a new ScanInfo.
     */
    public boolean isFirstRun(String applicationName) {
        ScanInfo scan = tracedApplicationScanInfos.get(applicationName);
        if (scan != null && scan.firstRun) {
            scan.firstRun = false;

            return true;
        }

        return false;
    }

    /**
     * A snapshot list that can include -1 for scans cleared by resetScanId.
     */
    public Collection<Long> getRunningScans() {
        Collection<Long> scans = new ArrayList<Long>();

        Collection<ScanInfo> scanInfos = tracedApplicationScanInfos.values();

        for (ScanInfo scanInfo : scanInfos) {
            scans.add(scanInfo.scanId);
        }

        return scans;
    }

    /**
     * Clears only the first entry whose scan matches; the entry itself stays, so
     * getRunningScanApplications still lists that application.
     */
    public void resetScanId(long scanId) {
        for (Map.Entry<String, ScanInfo> pair : tracedApplicationScanInfos.entrySet()) {
            ScanInfo scanInfo = pair.getValue();
            if (scanInfo.scanId == scanId) {
                scanInfo.scanId = -1l;
                break;
            }
        }
    }

    /**
     * Returns the live key view, so later registrations and removals show through it.
     */
    public Collection<String> getRunningScanApplications() {
        try {
            return tracedApplicationScanInfos.keySet();
        } catch (Exception e) {
            LoggerWrapper.error(e);
            return new ArrayList<String>();
        }
    }

    /**
     * Mutable scan record kept per application name.
     */
    private static class ScanInfo {
        private Long scanId;
        private boolean firstRun = true;

        ScanInfo(Long scanId) {
            this.scanId = scanId;
        }
    }

    /**
     * Returns the id of the first application running the scan, null when none matches, and -1
     * when that name has lost its id mapping.
     */
    public Long getApplicationIdByScanId(long scanId) {
        for (Map.Entry<String, ScanInfo> entry : tracedApplicationScanInfos.entrySet()) {
            if (entry.getValue().scanId == scanId) {
                return getApplicationIdByName(entry.getKey());
            }
        }

        return null;
    }

    /**
     * Counts nothing when the application has no valid scan; the counter is created lazily on
     * first use.
     */
    public void incrementThreadCounter(long applicationId) {
        final AtomicInteger counter = getScanThreadCounter(applicationId);
        if (counter != null) {
            counter.incrementAndGet();
        }
    }

    /**
     * Decrements first, then signals a single waiter of the scan while holding the shared lock, as
     * Condition.signal requires. The waiter re-checks the count, so one signal per finished thread
     * is enough.
     */
    public void decrementThreadCounter(long applicationId) {
        final AtomicInteger counter = getScanThreadCounter(applicationId);
        if (counter != null) {
            counter.decrementAndGet();
        }

        final Condition condition = getScanRequestSignal(applicationId);
        if (condition != null) {
            lock.lock();
            try {
                condition.signal();
            } finally {
                lock.unlock();
            }
        }
    }


    /**
     * 0 when the scan id is invalid, which ends the wait loop in getSinkEvents.
     */
    private int getThreadCount(long scanId) {
        final AtomicInteger counter = getThreadCounter(scanId);
        if (counter != null) {
            return counter.get();
        }

        return 0;
    }

    private AtomicInteger getScanThreadCounter(long applicationId) {
        final long scanId = getApplicationScanId(applicationId);

        return getThreadCounter(scanId);
    }

    /**
     * putIfAbsent keeps whichever counter was stored first, so a race between the check and the
     * put still leaves all callers with the same instance.
     */
    private AtomicInteger getThreadCounter(long scanId) {
        if (scanId != INVALID_SCAN_ID) {
            if (!scanThreadCounter.containsKey(scanId)) {
                scanThreadCounter.putIfAbsent(scanId, new AtomicInteger(0));
            }

            return scanThreadCounter.get(scanId);
        }

        return null;
    }

    private Condition getScanRequestSignal(long applicationId) {
        final long scanId = getApplicationScanId(applicationId);

        return getRequestSignal(scanId);
    }

    /**
     * Same first-one-wins pattern as getThreadCounter; each scan gets a Condition of the shared
     * lock.
     */
    private Condition getRequestSignal(long scanId) {
        if (scanId != INVALID_SCAN_ID) {
            if (!scanRequestSignal.containsKey(scanId)) {
                scanRequestSignal.putIfAbsent(scanId, lock.newCondition());
            }

            return scanRequestSignal.get(scanId);
        }

        return null;
    }

    /**
     * Recorded only for applications with a valid scan; getSinkEvents reads this same counter by
     * scan id.
     */
    public void incrementSinkEventCounter(long applicationId) {
        final AtomicInteger sinkEventCounter = getScanSinkEventCounter(applicationId);
        if (sinkEventCounter != null) {
            sinkEventCounter.incrementAndGet();
        }
    }

    /**
     * An empty map is ignored. When merging, entries of the new map win for equal endpoints, so
     * their fresh counters replace the old ones: previous {A:3} with new {A:0, B:0} becomes {A:0,
     * B:0}. A merged map is unmodifiable, whereas a first map is stored as passed, with the same
     * instance in both registries.
     */
    public void setApplicationApis(String key, Map<RestApiEndpoint, AtomicLong> apis) {

        if (apis.size() == 0) {
            return;
        }

        // log the discovered endpoints
        StringBuilder sb = new StringBuilder(200);
        sb.append("[").append(key).append("] Found ").append(apis.size()).append(" endpoints:");

        for (RestApiEndpoint endpoint : apis.keySet()) {
            sb.append("\n").append(endpoint.toString());
        }

        LoggerWrapper.info(sb.toString());

        Map<RestApiEndpoint, AtomicLong> previousApis = classloader2Apis.get(key);
        if (previousApis != null) {
            // Merge new APIs with old ones
            Map<RestApiEndpoint, AtomicLong> updatedApis = new HashMap<>();
            updatedApis.putAll(previousApis);
            updatedApis.putAll(apis);
            classloader2Apis.put(key, Collections.unmodifiableMap(updatedApis));
            unmatchedClassloader2Apis.put(key, Collections.unmodifiableMap(updatedApis));
        } else {
            classloader2Apis.put(key, apis);
            unmatchedClassloader2Apis.put(key, apis);
        }
    }

    /**
     * Uses the current thread's application id; it does nothing until sendInitialApiDiscoveryEvent
     * has built that application's mapping. Only the first endpoint whose signature matches is
     * counted, and its event is sent on the executor.
     */
    public void registerApiCall(String apiMethod) {
        Map<RestApiEndpoint, AtomicLong> restApiEndpoints = apiInvocationCounterPerApp.get(container.get().getApplicationId());
        if (restApiEndpoints == null) {
            return;
        }
        for (RestApiEndpoint endpoint : restApiEndpoints.keySet()) {
            if (ApiDiscoverySpringUtils.apiMethodSignaturesMatch(endpoint.getMethodSignature(), apiMethod)) {
                restApiEndpoints.get(endpoint).incrementAndGet();
                EventExecutor.getExecutor().execute(new ApiDiscoveryEventRunner(endpoint, container.get().scanId));
                break;
            }
        }
    }

    /**
     * Synchronizing on the flag map makes building the mapping and sending the first event happen
     * once per application even when several threads start together. The runner runs on the
     * calling thread, and the flag then turns true, so repeated calls do nothing until
     * printAndResetApis sets it back to false.
     */
    public void sendInitialApiDiscoveryEvent(long applicationId, long scanId) {
        synchronized (applicationInitialApiDiscoveryEventSent) {
            // Updating Maps on the application's init
            if (!applicationInitialApiDiscoveryEventSent.containsKey(applicationId)) {
                updateApiInvocationCounterPerAppMap(applicationId);
            }

            Boolean initialApiDiscoverySent = applicationInitialApiDiscoveryEventSent.get(applicationId);
            if (!initialApiDiscoverySent) {
                // send initial api discovery message
                ApiDiscoveryEventRunner runner = new ApiDiscoveryEventRunner(applicationId, scanId);
                runner.run();
                applicationInitialApiDiscoveryEventSent.put(applicationId, true);
            }
        }
    }

    /**
     * Logs each count and sets it to 0, then clears the flag so the next
     * sendInitialApiDiscoveryEvent sends a fresh initial event. The authorization state is cleared
     * on the endpoints found through a lookup with isNewScan false, which leaves the unmatched set
     * untouched.
     */
    public void printAndResetApis(long applicationId) {
        Map<RestApiEndpoint, AtomicLong> appApis = apiInvocationCounterPerApp.get(applicationId);
        if (appApis != null) {
            for (Map.Entry<RestApiEndpoint, AtomicLong> entry : appApis.entrySet()) {
                LoggerWrapper.info(entry.getKey().toString() + " API executed " + entry.getValue() + " times");
                entry.getValue().set(0L);
            }
            applicationInitialApiDiscoveryEventSent.put(applicationId, false);

            Map<RestApiEndpoint, AtomicLong> appApisInClassLoaderMapping = findRestApiEndpointsByAppId(applicationId, false);
            for (RestApiEndpoint restApiEndpoint : appApisInClassLoaderMapping.keySet()) {
                restApiEndpoint.setIsAuthorized(null);
            }
        }
    }

    // Finds the REST API endpoints of an application by class loader or, failing that, by application name.
    //  Only on a new scan are matched mappings removed from the unmatched set
    private Map<RestApiEndpoint, AtomicLong> findRestApiEndpointsByAppId(final Long appId, boolean isNewScan) {

        // On a new scan, an application that already has a mapping gets an empty map
        if (isNewScan && apiInvocationCounterPerApp.get(appId) != null) {
            // The caller then stores nothing new, because updateApiInvocationCounterPerAppMap
            // already returns early for a mapped application.
            return Collections.emptyMap();
        }

        Map<RestApiEndpoint, AtomicLong> restApiEndpoints;

        // searching by caller class loader
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        // is there a map match in the same class loader?
        restApiEndpoints = classloader2Apis.get(contextClassLoader.toString());
        // Removing a matched key here is what leaves only unused mappings for the trace log below.
        if (isNewScan && restApiEndpoints != null) {
            unmatchedClassloader2Apis.remove(contextClassLoader.toString());
        }

        // doubt that we will get here, seems unlikely for the map to match the parent class loader
        if (restApiEndpoints == null) {
            // Tried only when the context class loader's own string has no mapping.
            ClassLoader parentClassLoader = contextClassLoader.getParent();
            if (parentClassLoader != null) {
                restApiEndpoints = classloader2Apis.get(parentClassLoader.toString());
                if (isNewScan && restApiEndpoints != null) {
                    unmatchedClassloader2Apis.remove(parentClassLoader.toString());
                }
            }
        }

        // search by application name if none of the above matched
        if (restApiEndpoints == null) {
            // Falls back to matching by name, found by a scan of the id map's entries.
            String appName = null;
            // find application name by id
            Set<Map.Entry<String, Long>> tracedAppsEntries = tracedAppNamesToIds.entrySet();
            for (Map.Entry<String, Long> tracedAppsEntry : tracedAppsEntries) {
                if (tracedAppsEntry.getValue().equals(appId)) {
                    appName = tracedAppsEntry.getKey();
                    break;
                }
            }

            // if application name found, search map by string match
            if (appName != null) {
                Set<Map.Entry<String, Map<RestApiEndpoint, AtomicLong>>> classloader2ApisEntries = classloader2Apis.entrySet();
                for (Map.Entry<String, Map<RestApiEndpoint, AtomicLong>> classloader2ApisEntry : classloader2ApisEntries) {
                    String apiMapKey = classloader2ApisEntry.getKey();
                    // A case-insensitive substring match: app name "Orders" matches the key
                    // "webapp-orders-1". On a new scan, the first match wins and breaks the loop;
                    // otherwise, the loop runs on and the last match wins.
                    if (apiMapKey.toLowerCase().trim().contains(appName.toLowerCase().trim())) {
                        LoggerWrapper.warn("API discovery mapping was done by application name:\nApp name: {} \nMapping key: {}",appName,apiMapKey);
                        restApiEndpoints = classloader2ApisEntry.getValue();
                        if (isNewScan && restApiEndpoints != null) {
                            unmatchedClassloader2Apis.remove(apiMapKey);
                            break;
                        }
                    }
                }
            }
        }

        // Logs, on new scans only, the keys that no application has claimed so far.
        if (isNewScan && unmatchedClassloader2Apis.size() != 0) {
            LoggerWrapper.trace("Unused API discovery mappings:\n " + Iterables.toString(unmatchedClassloader2Apis.keySet()));
        }

        // Never null, so callers can iterate the result directly.
        return restApiEndpoints != null ? restApiEndpoints : Collections.<RestApiEndpoint, AtomicLong>emptyMap();
    }

    /**
     * An empty result is stored as well, so an application with no endpoints is not searched
     * again, and registerApiCall finds an empty map.
     */
    private void updateApiInvocationCounterPerAppMap(final Long appId) {
        // Mapping already found
        if (apiInvocationCounterPerApp.get(appId) != null) return;

        // Find all api endpoints in mapping
        apiInvocationCounterPerApp.put(appId, findRestApiEndpointsByAppId(appId, true));
        // Marks the first discovery event as pending, which sendInitialApiDiscoveryEvent relies on
        // when it reads the flag right after this call.
        applicationInitialApiDiscoveryEventSent.put(appId, false);
    }

    /**
     * Returns 0 for an invalid scan id. Otherwise, it waits while threads are still counted for
     * the scan, each await lasting up to 1 s and the whole wait at most 10 s, then reads the
     * count. For example, with two threads in flight, two signals from decrementThreadCounter end
     * the loop early. Interrupts are swallowed and the interrupt status stays cleared.
     */
    public int getSinkEvents(long scanId) {
        AtomicInteger sinkEvents = getSinkEventCounter(scanId);
        if (sinkEvents == null) {
            return 0;
        }

        long start = System.currentTimeMillis();
        final Condition condition = getRequestSignal(scanId);

        while ((getThreadCount(scanId) > 0) && (start + SCAN_STOP_TOTAL_WAIT_TINE) > System.currentTimeMillis() && condition != null) {
            lock.lock();

            try {
                condition.await(SCAN_STOP_WAIT_TINE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // ignore
            } finally {
                lock.unlock();
            }
        }

        return sinkEvents.get();
    }

    /**
     * Shares the static counter with every caller, so ids grow across all applications and
     * threads.
     */
    public int generateNewRequestId() {
        return requestCount.incrementAndGet();
    }

    private AtomicInteger getScanSinkEventCounter(long applicationId) {
        final long scanId = getApplicationScanId(applicationId);

        return getSinkEventCounter(scanId);
    }

    private AtomicInteger getSinkEventCounter(long scanId) {
        if (scanId != INVALID_SCAN_ID) {
            if (!scanSinkEventCounter.containsKey(scanId)) {
                scanSinkEventCounter.putIfAbsent(scanId, new AtomicInteger(0));
            }

            return scanSinkEventCounter.get(scanId);
        }

        return null;
    }

    /**
     * Resolves the id to a name and then to that name's scan. An unknown id, a missing ScanInfo or
     * a scan cleared to -1 all give INVALID_SCAN_ID; the latter two are logged at debug level.
     */
    private long getApplicationScanId(long applicationId) {
        final String applicationName = getApplicationNameById(applicationId);
        if (applicationName != null) {
            final ScanInfo scanInfo = tracedApplicationScanInfos.get(applicationName);
            if (scanInfo == null || scanInfo.scanId == -1) {
                LoggerWrapper.debug("Invalid scan info for project " + applicationName);
            } else {
                return scanInfo.scanId;
            }
        }

        return INVALID_SCAN_ID;
    }

    /**
     * When a copy exists but is still empty, it is replaced by a non-empty copy kept for the
     * buffer's inner object, if one is found. With no copy at all, the inner-object lookup is
     * tried first, and an empty StringBuilder is stored otherwise, so the method never returns
     * null. The lookups take no lock; only the puts are guarded.
     */
    public StringBuilder getOrCreateGlobalStringBuilderCopy(Object buffer) {
        StringBuilder currentStringBuilderCopy = propagatedBuffers.get(buffer);

        if (currentStringBuilderCopy != null) {
            if (currentStringBuilderCopy.length() == 0) {
                var innerByteBuf = ReflectUtils.getPrivateFieldValueOrNull(buffer, "buffer");
                var tmpCopyBuilder = getStringBuilder(buffer, innerByteBuf);
                if(tmpCopyBuilder != null) {
                    synchronized (propagatedBuffersLock) {
                        propagatedBuffers.put(buffer,tmpCopyBuilder);
                    }
                    currentStringBuilderCopy = tmpCopyBuilder;
                }
            }
        } else {
            var innerByteBuf = ReflectUtils.getPrivateFieldValueOrNull(buffer, "buffer");

            currentStringBuilderCopy = getStringBuilder(buffer, innerByteBuf);

            if (currentStringBuilderCopy != null) {
                synchronized (propagatedBuffersLock) {
                    propagatedBuffers.put(buffer, currentStringBuilderCopy);
                }
            } else {
                currentStringBuilderCopy = new StringBuilder();

                synchronized (propagatedBuffersLock) {
                    propagatedBuffers.put(buffer, currentStringBuilderCopy);
                }
            }
        }

        return currentStringBuilderCopy;
    }

    /**
     * An agentPort of 0 or above counts as set; the default -1 does not.
     */
    public boolean isValidPort()
    {
        return agentPort > -1;
    }
    /**
     * Looks for a copy under the buffer's "buffer" field. If that field is null or missing, it
     * looks under the "buf" field, and failing that under that object's own "buffer" field.
     * Returns null when none of these has a copy.
     */
    private StringBuilder getStringBuilder(Object buffer, Object innerByteBuf){

        var tmpCopyBuilder = (StringBuilder) null;

        if (innerByteBuf != null) {
            tmpCopyBuilder = propagatedBuffers.get(innerByteBuf);

        } else {
            innerByteBuf = ReflectUtils.getPrivateFieldValueOrNull(buffer, "buf");

            if (innerByteBuf != null) {
                tmpCopyBuilder = propagatedBuffers.get(innerByteBuf);

                if (tmpCopyBuilder == null) {
                    tmpCopyBuilder = propagatedBuffers.get(ReflectUtils.getPrivateFieldValueOrNull(innerByteBuf, "buffer"));
                }
            }
        }
        return tmpCopyBuilder;
    }

    /**
     * A plain holder of the constructor's arguments, plus a weak reference to the entry metadata.
     */
    public static class InternalThreadData {
        public RequestEntryMetadata parentRequestEntryMetadata;
        public WeakIdentityHashMap<Object, PropagationInfo> parentMap;
        public List<SinkData> parentRequestSinkData;
        public String appName;
        public int requestHashBasedOnClassAndMethod;
        public String initialRequestURL;
        public String requestURL;
        public String requestProtocol;

        public WeakReference<RequestEntryMetadata> requestEntryMetadataWeakRef;

        public InternalThreadData(RequestEntryMetadata parentRequestEntryMetadata,
                                  WeakIdentityHashMap<Object, PropagationInfo> parentMap,
                                  List<SinkData> parentRequestSinkData,
                                  String appName,
                                  int requestHashBasedOnClassAndMethod,
                                  String initialRequestURL,
                                  String requestURL,
                                  String requestProtocol) {
            this.parentMap = parentMap;
            this.parentRequestEntryMetadata = parentRequestEntryMetadata;
            this.parentRequestSinkData = parentRequestSinkData;
            this.appName = appName;
            this.requestHashBasedOnClassAndMethod = requestHashBasedOnClassAndMethod;
            this.initialRequestURL = initialRequestURL;
            this.requestURL = requestURL;
            this.requestProtocol = requestProtocol;
            // The same object is also held strongly in parentRequestEntryMetadata, so this
            // reference is not cleared while the holder is reachable and that field is unchanged.
            this.requestEntryMetadataWeakRef = new WeakReference<>(parentRequestEntryMetadata);
        }
    }
}
