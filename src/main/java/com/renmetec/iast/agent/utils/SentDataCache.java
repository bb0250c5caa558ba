/*
 * Removes duplicate sinks from outgoing request data, one scan at a time. For each sink it builds
 * a signature from the call sites in its taint history plus the request hash, and optionally the
 * traced and sink values, then drops the sink if that signature's hash was already seen for the
 * scan. Two hash sets are kept per scan: one that includes values and a coarser one without them.
 * The coarser set decides removal while load is detected, meaning too many requests arrived within
 * the recent time window. Configuration is read lazily on the first call, and scans are purged
 * when they finish, when they are oversized, or when their application id can no longer be found.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.RequestData;
import com.renmetec.iast.common.model.agent.SinkData;
import com.renmetec.iast.common.model.agent.TaintedRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SentDataCache {

    /**
     * Per-scan hashes of signatures that include values. A sink is removed only if its values also
     * match an earlier one.
     */
    private static Map<Long, HashSet<Integer>> sentCacheWithValues = new ConcurrentHashMap<>();
    /**
     * Per-scan hashes of call-site signatures alone. This set is used only while load is detected.
     */
    private static Map<Long, HashSet<Integer>> sentCacheWithoutValues = new ConcurrentHashMap<>();
    /**
     * Counts calls that are not finish-scan calls, so a full purge runs every PURGE_INTERVAL of
     * them.
     */
    private static long clearHashTableCnt = 0;
    private static final long PURGE_INTERVAL = 10000;
    /**
     * A scan whose with-values set grows beyond this size is dropped during the next full purge.
     */
    private static final long PURGE_SIZE_PER_SCAN = 100000;
    private static final String COMMA = ",";
    private static AgentConfig agentConfig = null;
    private static boolean isMultiValueEnabled = true;
    private static boolean isLoadDetected = false;
    private static boolean isMultiValueAdaptiveBehavior = true;
    private static int maxRequestsWithoutDetectingLoad = 30;
    private static int timeSpanForDetectingLoad = 3000;
    /**
     * Request arrival timestamps in ms. A set is used, so two requests in the same millisecond
     * count once.
     */
    private static HashSet<Long> requestsMapForLoadDetection = new HashSet<>();

    public static void clearCache(final long scanId) {
        try {
            // Clears and unmaps the scan in both caches. An unknown scan id does nothing.
            if (sentCacheWithValues.containsKey(scanId)) {
                sentCacheWithValues.get(scanId).clear();
                sentCacheWithValues.remove(scanId);
            }
            if (sentCacheWithoutValues.containsKey(scanId)) {
                sentCacheWithoutValues.get(scanId).clear();
                sentCacheWithoutValues.remove(scanId);
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private static void clearCache() {
        try {
            final ArrayList<Long> scansToRemove = new ArrayList<>();

            // Ids are collected first and removed afterwards. An id flagged for both reasons is
            // listed twice, and the second clear finds nothing left.
            for (final Long curScanId : sentCacheWithValues.keySet()) {
                try {
                    if (TraceContextFactory.getFactory().getApplicationIdByScanId(curScanId) == null ||
                            TraceContextFactory.getFactory().getApplicationIdByScanId(curScanId) == -1L) {
                        scansToRemove.add(curScanId);
                    }
                    if (sentCacheWithValues.get(curScanId).size() > PURGE_SIZE_PER_SCAN) {
                        scansToRemove.add(curScanId);
                    }
                } catch (final Exception ex) {
                    LoggerWrapper.error(ex);
                }
            }
            for (final Long curScanId : scansToRemove) {
                clearCache(curScanId);
            }

        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }
    }


    private static HashSet<Integer> addNewScanIdToCache(final long scanId, Map<Long, HashSet<Integer>> map) {
        HashSet<Integer> scanHashes = null;
        try {
            // A full purge also runs each time a scan is first added to either cache.
            clearCache();
            scanHashes = new HashSet<Integer>();
            // putIfAbsent keeps a set that another thread inserted first, so both callers share
            // one set.
            final HashSet<Integer> existing = map.putIfAbsent(scanId, scanHashes);
            if (existing != null) {
                scanHashes = existing;
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }

        return scanHashes;
    }

    private static void newRequestArrived() {
        try {
            // With a limit of 30 and a window of 3000 ms, a 31st distinct timestamp within the
            // last 3 s turns load detection on. Falling back to 30 or fewer turns it off.
            if (isMultiValueAdaptiveBehavior) {
                synchronized (requestsMapForLoadDetection) {
                    requestsMapForLoadDetection.add(System.currentTimeMillis());
                }
                removeOldRequests();

                if (requestsMapForLoadDetection.size() > maxRequestsWithoutDetectingLoad) {
                    isLoadDetected = true;
                    LoggerWrapper.info("LOAD DETECTED " + requestsMapForLoadDetection.size() + " requests per " + timeSpanForDetectingLoad + " milli secs");
                } else {
                    isLoadDetected = false;
                }
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private static void removeOldRequests() {
        try {
            final Long now = System.currentTimeMillis();
            // Timestamps older than now minus the window are dropped. They are collected first,
            // because removing from the set while iterating it would fail.
            final Long old = now - timeSpanForDetectingLoad;
            final HashSet<Long> toRemove = new HashSet<>();

            synchronized (requestsMapForLoadDetection) {
                for (final Long curTime : requestsMapForLoadDetection) {
                    if (curTime < old) {
                        toRemove.add(curTime);
                    }
                }
                requestsMapForLoadDetection.removeAll(toRemove);
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private static void initConfiguration() {
        try {
            // If reading the configuration throws, agentConfig can stay null, and the load is
            // retried on the next call.
            agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
            isMultiValueEnabled = agentConfig.isMultiValueEnabled();
            isMultiValueAdaptiveBehavior = agentConfig.isMultiValueAdaptiveBehavior();
            maxRequestsWithoutDetectingLoad = agentConfig.getMaxRequestsWithoutDetectingLoad();
            timeSpanForDetectingLoad = agentConfig.getTimeSpanForDetectingLoad();
            LoggerWrapper.info("isMultiValueEnabled: " + isMultiValueEnabled);
            LoggerWrapper.info("isMultiValueAdaptiveBehavior: " + isMultiValueAdaptiveBehavior);
            LoggerWrapper.info("maxRequestsWithoutDetectingLoad: " + maxRequestsWithoutDetectingLoad);
            LoggerWrapper.info("timeSpanForDetectingLoad: " + timeSpanForDetectingLoad);
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }
    }

    public static RequestData filterByCache(final RequestData requestDataReceived) {
        try {
            if (agentConfig == null) {
                initConfiguration();
            }
            newRequestArrived();

            final long scanId = requestDataReceived.getScanId();

            // A finish-scan message clears that scan's caches and is returned unchanged, without
            // deduplication.
            if (requestDataReceived.isFinishScan()) {
                clearCache(scanId);

                return requestDataReceived;
            }

            clearHashTableCnt += 1;

            // Every 10,000th counted call resets the counter and runs a full purge.
            if (clearHashTableCnt % PURGE_INTERVAL == 0) {
                clearHashTableCnt = 0;
                clearCache();
            }

            final int reqHash = requestDataReceived.getRequestHash();

            HashSet<Integer> scanHashesWithValues = null;

            if (!sentCacheWithValues.containsKey(scanId)) {
                scanHashesWithValues = addNewScanIdToCache(scanId, sentCacheWithValues);
            } else {
                scanHashesWithValues = sentCacheWithValues.get(scanId);
            }

            HashSet<Integer> scanHashesWithoutValues = null;

            if (!sentCacheWithoutValues.containsKey(scanId)) {
                scanHashesWithoutValues = addNewScanIdToCache(scanId, sentCacheWithoutValues);
            } else {
                scanHashesWithoutValues = sentCacheWithoutValues.get(scanId);
            }

            final List<SinkData> toRemoveList = new ArrayList<>();

            final List<SinkData> sinkDataList = requestDataReceived.getSinkDataList();
            if (sinkDataList != null) {
                for (final SinkData curSinkData : sinkDataList) {
                    final List<TaintedRange> taintHistoryList = curSinkData.getTaintHistory();

                    // Both signature buffers start with a comma, so empty histories still give the
                    // same fixed prefix.
                    final StringBuffer similarityWithoutValues = new StringBuffer(COMMA);
                    final StringBuffer similarityForValues = new StringBuffer(COMMA);
                    if (taintHistoryList != null) {
                        boolean isSimilarityComputed = false;

                        for (final TaintedRange curTaintedRange : taintHistoryList) {
                            if (curTaintedRange.getTaintHistory().size() > 0) {
                                for (final MethodInvocationData curMethodInvokeData : curTaintedRange.getTaintHistory()) {
                                    // Null invocation entries add nothing to the signature.
                                    if (curMethodInvokeData != null) {
                                        // {method name}{class Name}{fileName}{line}
                                        similarityWithoutValues.append(curMethodInvokeData.getMethodName()).
                                                append(curMethodInvokeData.getTypeName()).
                                                append(curMethodInvokeData.getFileName()).
                                                append(String.valueOf(curMethodInvokeData.getFileLineNumber()));
                                        if (isMultiValueEnabled) {
                                            similarityForValues.append(curMethodInvokeData.returnValue);
                                        }
                                        isSimilarityComputed = true;
                                    }
                                }
                            }
                        }
                        if (isMultiValueEnabled) {
                            similarityForValues.append(curSinkData.getSinkValue());
                        }
                        // add request hash
                        similarityWithoutValues.append(String.valueOf(reqHash));

                        // The with-values signature is the call-site part, which already ends in
                        // the request hash, followed by the values part.
                        final String similarityWithValues = similarityWithoutValues + similarityForValues.toString();

                        // A sink whose history has no non-null invocation is never removed and
                        // never recorded.
                        if (isSimilarityComputed) {
                            final int similarityStrHashWithoutValues = similarityWithoutValues.toString().hashCode();
                            final int similarityStrHashWithValues = similarityWithValues.toString().hashCode();

                            // Both sets are always locked in the same order, with-values first.
                            synchronized (scanHashesWithValues) {
                                synchronized (scanHashesWithoutValues) {
                                    // The check runs before the add, so the first sink with a
                                    // given signature is kept and later repeats are removed.
                                    if (!isLoadDetected && scanHashesWithValues.contains(similarityStrHashWithValues)) {
                                        toRemoveList.add(curSinkData);
                                    } else if (isLoadDetected && scanHashesWithoutValues.contains(similarityStrHashWithoutValues)) {
                                        toRemoveList.add(curSinkData);
                                    }

                                    // Both sets are updated in either mode, so switching load
                                    // state still finds earlier signatures.
                                    scanHashesWithValues.add(similarityStrHashWithValues);
                                    scanHashesWithoutValues.add(similarityStrHashWithoutValues);
                                }
                            }
                        }
                    }
                }
            }
            // remove duplicated sinks
            for (final SinkData csd : toRemoveList) {
                // Sinks are removed after the loop, since removing inside it would modify the list
                // being iterated.
                requestDataReceived.getSinkDataList().remove(csd);
            }

        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }

        return requestDataReceived;
    }
}
