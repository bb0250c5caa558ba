/*
 * Records where tainted data reaches a sink during a request and, when the request is reported,
 * turns the collected sink hits into a request payload that is queued on the event executor.
 * processSink copies and merges the taint ranges, appends a copy of the sink invocation to the
 * histories, trims long stored strings and adds the resulting SinkData to the current
 * TraceContext. The sendTaintInformation overloads later read that same context's sink list and
 * metadata, build HTTP, queue or standalone request data, resolve stack traces, filter through
 * SentDataCache and queue save and sink runners plus a service breadcrumb. Sinks must be processed
 * before the send on the same context to be included, and a single-sink send clears the sink list
 * obtained from the context.
 */
package com.renmetec.iast.agent.handler;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.HttpRequestMetadata;
import com.renmetec.iast.agent.dto.QueueRequestMetaData;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.dto.RequestMetadata;
import com.renmetec.iast.agent.events.AgentRegistrator;
import com.renmetec.iast.agent.events.MicroServiceEventRunner;
import com.renmetec.iast.agent.events.SaveRequestRunner;
import com.renmetec.iast.agent.events.SinkEventRunner;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.agent.propagation.trackers.ThreadMethodInvocationDataTracker;
import com.renmetec.iast.agent.utils.EventUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.SentDataCache;
import com.renmetec.iast.agent.utils.StackTraceUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.AgentProjectRegistrationRequest;
import com.renmetec.iast.common.model.agent.HttpRequestData;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.ProgrammingLanguage;
import com.renmetec.iast.common.model.agent.QueueRequestData;
import com.renmetec.iast.common.model.agent.RequestData;
import com.renmetec.iast.common.model.agent.SinkData;
import com.renmetec.iast.common.model.agent.TaintedArea;
import com.renmetec.iast.common.model.agent.TaintedRange;
import com.renmetec.iast.common.model.agent.TaintedValue;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;
import com.renmetec.iast.common.model.enums.RequestType;
import com.renmetec.iast.common.utils.ReflectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless apart from the static exclusion set; every entry point catches and logs its own
 * exceptions, so a failure never propagates into the instrumented application.
 */
public class RequestHandler {
	
	/**
	 * URL extensions whose requests are dropped by shouldSkipRequest unless they carry a real
	 * taint hit; lookups there use the lowercased extension, so entries only match when written in
	 * lowercase.
	 */
	private static Set<String> excludeExtensions;
	static {
		// Starts empty so that, if reading the configuration throws, no extension is excluded and
		// the class still initialises.
		excludeExtensions = Collections.emptySet();
		try {
			excludeExtensions = new HashSet<>(ConfigurationSetup.getConfig().getAgentConfig().getExcludedExtensions());
		} catch (Exception e) {
			LoggerWrapper.error(e);;
		}
	}

	public static void processRegistrationEvent(AgentProjectRegistrationRequest agentProjectRegistrationRequest) {
		try {
			// Registration is silently skipped for applications that EventUtils reports as
			// excluded by name.
			if (!EventUtils.isExcludedApp(agentProjectRegistrationRequest.getName())) {
				if (LoggerWrapper.isDebugEnabled())
					LoggerWrapper.debug("*** Processing registration event: ***\n" + agentProjectRegistrationRequest.toString());
				AgentRegistrator.send(agentProjectRegistrationRequest);
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);;
		}
	}
	
	/**
	 * Builds one SinkData for a sink hit and stores it on the current trace context; with taint
	 * info it keeps the real ranges, without it it records a single sink whose only range is the
	 * marker (-1, -1).
	 */
	public static void processSink(TaintInfo currTaintInfo,String sinkValue, MethodInvocationData sinkMethod, RequestMetadata requestMetadata) {
		try {
			// Runs before addSinkToTaintHistory because the copies made there take the stack trace
			// hash from sinkMethod, so setting it later would leave the copies without it.
			setSinkMethodStackTraceHashForSimilarityId(sinkMethod);
			List<TaintedRange> ranges;
			if(currTaintInfo != null) {
                List<MethodInvocationData>[] taintHistory = currTaintInfo.getTaintHistory();
                if(sinkMethod != null)
                    addSinkToTaintHistory(taintHistory, sinkMethod);
                if (LoggerWrapper.isDebugEnabled())
                	LoggerWrapper.debug("Taint array for "+sinkValue+" is processed.");
                // The returned ranges hold new list copies, but the MethodInvocationData objects
                // inside are the same instances, so the cutting on the next line changes them in
                // place.
                ranges = fixRangesForSH(currTaintInfo.ranges);
				populateReturnValueTaintAndCut(ranges);
            } else {
                ranges = new ArrayList<>(); // if we get taintInfo == null, we process a SingleSink
                List<MethodInvocationData> taintHistory = new ArrayList<>();
                taintHistory.add(sinkMethod);
                // The (-1, -1) range is what shouldSkipRequest treats as carrying no real tainted
                // span.
                ranges.add(new TaintedRange(-1, -1, taintHistory));
            }

			// Taint source stays null for the single-sink case.
			SinkData sinkDataPojo = toPojo(ranges, sinkValue, requestMetadata, currTaintInfo != null ? currTaintInfo.getTaintSourceName() : null);
			TraceContextFactory.getFactory().getContext().addRequestSinkData(sinkDataPojo);
			StandaloneTraceContextUtil.handleStandaloneRequestEndedIfNeeded(sinkDataPojo);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}

	}

	//Taint ranges come with inclusive indices; the copies use exclusive ends [start,end)
	//and adjacent ranges with equal histories are merged.
	public static List<TaintedRange> fixRangesForSH(List<TaintedRange> taintRanges) {
		List<TaintedRange> copyRanges = new ArrayList<>();
        TaintedRange lastCopyRange = null;
        for (TaintedRange taintRange : taintRanges) {
            // lastCopyRange.end is already exclusive, so equality with the next inclusive start
            // means the two ranges touch; for example [2,4] and [5,7] with equal histories become
            // [2,5) and then [2,8), while [2,4] and [6,7] stay separate. Only neighbours are
            // compared, so input must be ordered by start for merging to work; empty input yields
            // an empty list.
            if(lastCopyRange != null && lastCopyRange.end == taintRange.start &&
                    isHistoriesEquals(lastCopyRange.getTaintHistory(),taintRange.getTaintHistory())) {
                lastCopyRange.end = taintRange.end + 1;
            } else {
                // The history is copied so later merges or appends on the copy do not alter the
                // input range's list.
                lastCopyRange = new TaintedRange(taintRange.start, taintRange.end + 1, new LinkedList<>(taintRange.getTaintHistory()));
                copyRanges.add(lastCopyRange);
            }
        }
		return copyRanges;
	}

    /**
     * Stores a stack trace hash from StackTraceUtils on the sink invocation; a null invocation is
     * left alone.
     */
    private static void setSinkMethodStackTraceHashForSimilarityId(MethodInvocationData changeOrigin) {
		if(changeOrigin != null) {
			int stackTraceHash = StackTraceUtils.calculateHashOfStackTraceElementWithoutLineNumber(changeOrigin.stackTraceElements);
			changeOrigin.setStackTraceElementHash(stackTraceHash);
		}
	}

    //should call if last.end+1 == actual.start
    private static boolean isHistoriesEquals(List<MethodInvocationData> lastEncounteredHistory, List<MethodInvocationData> currentHistory) {
        // Histories match only with the same length and pairwise equal elements in the same order.
        if(lastEncounteredHistory.size() != currentHistory.size())
            return false;

        for (int i = 0; i < lastEncounteredHistory.size(); i++) {
            if(!lastEncounteredHistory.get(i).equals(currentHistory.get(i)))
                    return  false;
        }

        return true;
    }

    /**
     * Walks the per-character history array and appends a sink copy to each history, skipping
     * consecutive entries that are the same list instance so a list shared by adjacent characters
     * gets the sink once; a list that reappears after a different one is visited again. Sink
     * copies are cached by the hash code of the history's last invocation, so histories ending in
     * an equal-hash invocation share one sink object.
     */
    private static void addSinkToTaintHistory(List<MethodInvocationData>[] taintHistory , MethodInvocationData sinkMethod) {
		try {
			Map<Integer,MethodInvocationData> sinkForRange = new HashMap<>();
			List<MethodInvocationData> charHistory = null;
			for(int i = 0, lenTaintHist=taintHistory.length;i<lenTaintHist;i++) {
			    try{
                    // Reference comparison, not equals: only the identical list instance as the
                    // previous element is skipped.
                    if(taintHistory[i] != charHistory) {
                        charHistory = taintHistory[i];
                        // charHistory is already updated, so following entries sharing this empty
                        // list are also skipped.
                        if(charHistory.isEmpty()) continue;
                        MethodInvocationData lastMethod = charHistory.get(charHistory.size() - 1);
                        int lastMethodHash = lastMethod.hashCode();

                        MethodInvocationData currSink = sinkForRange.get(lastMethodHash);
                        if(currSink == null) {
                            TaintedValue newValueTaint = new TaintedValue(new ArrayList<>(),0);
                            // When the array is longer than the last invocation's taint length the
                            // areas are copied one by one; otherwise the copy reuses the same area
                            // list object.
                            if (taintHistory.length > lastMethod.returnValueTaintRanges.getLength()) {
                                List<TaintedArea> list = new ArrayList<>();
                                for (TaintedArea taintedArea : lastMethod.returnValueTaintRanges.getReturnValueTaint()) {
                                    list.add(new TaintedArea(taintedArea.getStart(), taintedArea.getEnd()));
                                }
                                newValueTaint.setReturnValueTaint(list, lastMethod.returnValueTaintRanges.getLength());
                            } else {
                                newValueTaint.setReturnValueTaint(lastMethod.returnValueTaintRanges.getReturnValueTaint(), lastMethod.returnValueTaintRanges.getLength());
                            }
                            // Every field comes from the sink invocation except the return value
                            // taint, which is taken from the last invocation in the history, so
                            // the sink records which part of the incoming value was tainted.
                            currSink = new MethodInvocationData(sinkMethod.getTypeName(), sinkMethod.getMethodName(),
                                    sinkMethod.getCallerTypeName(), sinkMethod.getCallerMethodName(), sinkMethod.getProjectCallerTypeName(), sinkMethod.getProjectCallerMethodName(), sinkMethod.getFileName(),
                                    sinkMethod.getFileLineNumber(), sinkMethod.getInThisValue(), sinkMethod.getInParamsValue(), sinkMethod.getOutThisValue(), newValueTaint, sinkMethod.getOutParamsValue(),
                                    sinkMethod.getReturnValue(), sinkMethod.getMainParamId(), sinkMethod.getStackTraceElements(), sinkMethod.getStackTraceElementHash());
                            sinkForRange.put(lastMethodHash, currSink);
                        }
                        // The list is mutated in place; lastMethod was read before this add, so
                        // the cache key stays the previous last element.
                        charHistory.add(currSink);
                    }
                } catch(Exception e) {
                    // A failure on one entry is logged and the loop continues with the next
                    // character.
                    LoggerWrapper.error(e);
                }
			}
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}

	}

	/**
	 * Reads title, content type and status from the response reflectively and sends with them;
	 * defaults are an empty title, empty content type and status 200.
	 */
	public static void sendTaintInformation(Object response) {

		try {
			String title = "";
			String cType = "";
			int stat = 200;
			// If a reflective call throws, values already read are kept and the rest stay at their
			// defaults, so sending still happens; for example a failing getStatus keeps the
			// content type already fetched and status 200.
			try {
				title = StringUtils.getTitle(response);
				if(response != null) {
					Class responseClass = response.getClass();
					cType = (String) ReflectUtils.invokeMethod(responseClass, "getContentType", new Class[0], response);
				}
				if(response != null) {
					Class responseClass = response.getClass();
					stat = (Integer) ReflectUtils.invokeMethod(responseClass, "getStatus", new Class[0], response);
				}
			} catch (Exception e) {
				LoggerWrapper.error(e);;
			}
			sendTaintInformation(title, cType, Integer.valueOf(stat));
		} catch (Exception e) {
			LoggerWrapper.error(e);;
		}
	}

	/**
	 * Sends only the given sink for non-HTTP requests; the HTTP path ignores it and uses all sinks
	 * on the context.
	 */
	public static void sendStandaloneTaintInformation(String title, String contentType, Integer status, SinkData singleSinkData) {
		RequestHandler.sendTaintInformationHelper(title, contentType, status, singleSinkData);
	}
	
	
	public static void sendTaintInformation(String title, String contentType, Integer status) {
		// Null means every sink stored on the context is sent.
		RequestHandler.sendTaintInformationHelper(title, contentType, status, null);
	}



    private static void sendTaintInformationHelper(String title, String contentType, Integer status, SinkData singleSinkData) {
		try {
			TraceContextFactory factory = TraceContextFactory.getFactory();
			TraceContext context = factory.getContext();
			// Metadata type selects the payload: HTTP, queue, or any other kind treated as
			// standalone.
			RequestMetadata requestMetadata = context.generateRequestMetadata(false);

			boolean isHttpRequest = requestMetadata instanceof HttpRequestMetadata;
            boolean isQueueRequest = requestMetadata instanceof QueueRequestMetaData;

			List<SinkData> allRequestTaint = context.getRequestSinkData();
			// Only HTTP requests are checked against excluded extensions; a skipped request
			// returns before the request info reset and breadcrumb below.
			if(isHttpRequest && shouldSkipRequest(((HttpRequestMetadata) requestMetadata).getRequestURL(), allRequestTaint))
				return;


			// The same hash goes into the payload and into SaveRequestRunner, linking the two
			// events.
			int requestHash = StringUtils.calculateSourcesRequestHash(requestMetadata);
			if (LoggerWrapper.isDebugEnabled())
				LoggerWrapper.debug("*** Sending request data to Manager: ***\n request hash: " + requestHash + ". title: "+title+" "+requestMetadata.toString());
			RequestData requestData;
			if(isHttpRequest) {
				requestData = generateHttpRequestData(contentType, status, (HttpRequestMetadata) requestMetadata, allRequestTaint, requestHash);
			} else if (isQueueRequest) {
                requestData = generateQueueRequestData(singleSinkData, (QueueRequestMetaData) requestMetadata, allRequestTaint, requestHash);
            } else {
				requestData = generateStandaloneRequestData(singleSinkData, requestMetadata, allRequestTaint, requestHash);
			}

			requestData.setFirstRequest(context.firstRequest);
			// getAppCallerTypeName runs first because its result is the name passed for resolving
			// stack traces, and it needs the sinks before any filtering.
			initStackTraceInvocations(requestData, getAppCallerTypeName(requestData));
			// The cache may remove sinks already sent, so the size check below uses the filtered
			// data.
			requestData = SentDataCache.filterByCache(requestData);
			// Nothing is queued when every sink was filtered out, but the breadcrumb is still
			// sent.
			if(requestData.getSinkDataList().size() > 0 ) {
				EventExecutor.getExecutor().execute(new SaveRequestRunner(requestMetadata, requestHash, title));
				EventExecutor.getExecutor().execute(new SinkEventRunner(requestData));
			}

			RequestType requestType = TraceContextFactory.factory.getContext().getRequestInfo().getRequestType();
			// Replaces the request info with one holding only the previous type and client IP,
			// dropping any other state it carried.
			TraceContextFactory.factory.getContext().setRequestInfo(new RequestInfo(requestType, TraceContextFactory.factory.getContext().getRequestInfo().getClientIp()));
			if(isHttpRequest)
				LoggerWrapper.debug("Agent: " + ((HttpRequestMetadata) requestMetadata).getRequestURL() + ", Hash " + requestHash);
			sendServiceBreadcrumb();
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

    /**
     * With a single sink the payload holds only that sink and the list obtained from the context
     * is cleared; otherwise it holds a copy of all sinks.
     */
    private static RequestData generateQueueRequestData(SinkData singleSinkData, QueueRequestMetaData requestMetadata, List<SinkData> allRequestTaint, int requestHash) {
        List<SinkData> updatedSinkDataList;
        if(singleSinkData != null) {
            updatedSinkDataList = new LinkedList<>();
            updatedSinkDataList.add(singleSinkData);
            allRequestTaint.clear();
        } else {
            updatedSinkDataList = new ArrayList<>(allRequestTaint);
        }

        QueueRequestData queueRequestData = new QueueRequestData(
                requestMetadata.getProjectId(),
                requestMetadata.getScanId(),
                requestMetadata.getRequestId(),
                requestMetadata.getClientIp(),
                requestHash,
                new ArrayList<>(updatedSinkDataList),
                ProgrammingLanguage.JAVA,
                requestMetadata.getTopic(),
                requestMetadata.getPayload(),
                requestMetadata.getMessageHeaders());
        return queueRequestData;
    }

    /**
     * A breadcrumb is queued only when one exists and has a UUID; it is first stamped with the
     * context's class-and-method request hash, application id and scan id.
     */
    private static void sendServiceBreadcrumb() {
		TraceContext traceContext = TraceContextFactory.getFactory().getContext();
		ServiceBreadcrumb serviceBreadcrumb = traceContext.getServiceBreadcrumb();
		if(serviceBreadcrumb != null && serviceBreadcrumb.getUuid() != null) {
			serviceBreadcrumb.setRequestHash(traceContext.getRequestHashBasedOnClassAndMethod());
			serviceBreadcrumb.setProjectId(traceContext.getApplicationId());
			serviceBreadcrumb.setScanId(traceContext.getScanId());
			EventExecutor.getExecutor().execute(new MicroServiceEventRunner(serviceBreadcrumb));
		}
	}

	/**
	 * Same sink selection as the queue variant, including clearing the context's list when a
	 * single sink is given.
	 */
	private static RequestData generateStandaloneRequestData(SinkData singleSinkData, RequestMetadata requestMetadata, List<SinkData> allRequestTaint, int requestHash) {
		List<SinkData> updatedSinkDataList;
		if(singleSinkData != null) {
			updatedSinkDataList = new LinkedList<>();
			updatedSinkDataList.add(singleSinkData);
			allRequestTaint.clear();
		} else {
			updatedSinkDataList = new ArrayList<>(allRequestTaint);
		}

		return new RequestData(
		        requestMetadata.getProjectId(),
				requestMetadata.getScanId(),
				requestMetadata.getRequestId(),
				requestMetadata.getClientIp(),
				requestHash,
				updatedSinkDataList,
                ProgrammingLanguage.JAVA);
	}

	/**
	 * Only this payload carries headers, body, method, status and content length; all sinks from
	 * the context are copied in.
	 */
	private static RequestData generateHttpRequestData(String contentType, Integer status, HttpRequestMetadata requestMetadata, List<SinkData> allRequestTaint, int requestHash) {
		String requestHeaderAsStr = StringUtils.getHeaderAsString(requestMetadata.getRequestHeaders());
		String responseHeadersAsStr = StringUtils.getHeaderAsString(requestMetadata.getResponseHeaders());

		StringBuilder responseHeaders = new StringBuilder();
		responseHeaders.append(responseHeadersAsStr);
		// Adds Content-Type only when the header string lacks it, checked case-insensitively; for
		// example "x=1" with "text/html" becomes "x=1|Content-Type=text/html", and an empty string
		// becomes just "Content-Type=text/html". An empty content type still adds "Content-Type=".
		if(!responseHeadersAsStr.toLowerCase().contains("content-type=")) {
			if(responseHeaders.length() > 0)
				responseHeaders.append("|");
			responseHeaders.append("Content-Type="+contentType);
		}
		// Stays "0" only when the response header map is null or empty; otherwise it is the map's
		// "content-length" entry, which is null if that key is absent.
		String contentLength = "0";
		if( requestMetadata.getResponseHeaders() != null &&
				!requestMetadata.getResponseHeaders().isEmpty()) {
			contentLength = requestMetadata.getResponseHeaders().get("content-length");
		}

		return new HttpRequestData(
				requestMetadata.getProjectId(),
				requestMetadata.getScanId(),
				requestMetadata.getRequestId(),
				requestMetadata.getClientIp(),
				requestMetadata.getRequestURL(),
				requestHeaderAsStr,
				requestMetadata.getRequestBody(),
				requestMetadata.getRequestMethod(),
				requestHash,
				responseHeaders.toString(),
				contentLength,
				status,
				new ArrayList<>(allRequestTaint),
                ProgrammingLanguage.JAVA);
	}

	/**
	 * Skips only when the extension is excluded and no sink carries either a non-empty sink value
	 * or a real first range; for example an excluded "css" URL whose one sink has value "" and
	 * range (-1, -1) is skipped, while a value "x" sends it. An excluded extension with no sinks
	 * at all is skipped.
	 */
	private static boolean shouldSkipRequest(String requestURL, List<SinkData> allRequestTaint) {
		String ext = HttpUtils.getUrlExtension(requestURL);
		if(excludeExtensions.contains(ext.toLowerCase())) {
			for (SinkData data : allRequestTaint) {
				if(data.getSinkValue() != null && !data.getSinkValue().equals(""))
					return false;
				// Only the first range of each sink is examined.
				TaintedRange taintedRange = data.getTaintHistory().get(0);
				if(taintedRange != null) {
                    if(taintedRange.start != -1 && taintedRange.end != -1) {
                        return false;
                    }
                }
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the first non-empty project caller type name, searching sinks, then ranges, then
	 * invocations in order, or null if none has one; each level has its own catch so a bad entry
	 * is skipped.
	 */
	private static String getAppCallerTypeName(RequestData requestData){
		try {
			List<SinkData> sinkDataList = requestData.getSinkDataList();
			for(SinkData sink : sinkDataList) {
			    try {
                    List<TaintedRange> taintHistoryList = sink.getTaintHistory();
                    for (int i = 0; i < taintHistoryList.size(); i++) {
                        try {
                            TaintedRange taintedRange = taintHistoryList.get(i);
                            List<MethodInvocationData> dataList = taintedRange.getTaintHistory();
                            for (int j = 0; j < dataList.size(); j++) {
                                try {
                                    MethodInvocationData methodInvocationData = dataList.get(j);
                                    String callerName = methodInvocationData.getProjectCallerTypeName();
                                    if (callerName != null && callerName.length() > 0) {
                                        return callerName;
                                    }
                                } catch (Exception e) {
                                    LoggerWrapper.error(e);;
                                }
                            }
                        } catch (Exception e) {
                            LoggerWrapper.error(e);;
                        }

                    }

                } catch (Exception e){
			        LoggerWrapper.error(e);;
                }
			}
		} catch (Exception e){
			LoggerWrapper.error(e);;
		}

		return null;
	}
	
	/**
	 * Converts each invocation's raw stack trace elements into an invocation stack trace using the
	 * app caller name.
	 */
	private static void initStackTraceInvocations(RequestData requestData, String name){

		try {
			List<SinkData> sinkDataList = requestData.getSinkDataList();
			for(SinkData sink : sinkDataList) {
			    try {
                    List<TaintedRange> taintHistoryList = sink.getTaintHistory();
                    for (int i = 0; i < taintHistoryList.size(); i++) {
                        try {
                            TaintedRange taintedRange = taintHistoryList.get(i);
                            List<MethodInvocationData> dataList = taintedRange.getTaintHistory();
                            for (int j = 0; j < dataList.size(); j++) {
                                try {

                                    MethodInvocationData methodInvocationData = dataList.get(j);
                                    StackTraceElement[] stackTraceElements = methodInvocationData.stackTraceElements;
                                    if (stackTraceElements != null) {
                                        methodInvocationData.setInvocationStackTrace(StackTraceUtils.getCurrentStackTrace(stackTraceElements, name));
                                        // Cleared after conversion so a later pass skips this
                                        // invocation.
                                        methodInvocationData.setStackTraceElements(null);
                                    }
                                } catch (Exception e) {
                                    LoggerWrapper.error(e);;
                                }
                            }

                        } catch (Exception e) {
                            LoggerWrapper.error(e);;
                        }
                    }
                } catch (Exception e){
                    LoggerWrapper.error(e);;
                }
			}
		} catch (Exception e){
			LoggerWrapper.error(e);;
		}
	}
	

	/**
	 * If a setter throws, the partly filled SinkData is still returned.
	 */
	private static SinkData toPojo(List<TaintedRange> taintHistory, String sinkValue, RequestMetadata requestMetadata, String taintSource) {
		SinkData sinkData = new SinkData();

		try {
			sinkData.setTaintHistory(taintHistory);
			sinkData.setSinkId(requestMetadata.getSinkId());
			sinkData.setTaintSource(taintSource);
			sinkData.setSinkValue(sinkValue);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}

		return sinkData;
	}


	private static void populateReturnValueTaintAndCut(List<TaintedRange> ranges) {
		try {
			// Read once and applied to every range.
			int maxStoredStringLength = ConfigurationSetup.getConfig().getAgentConfig().getMaxStoredStringLength();
			for(TaintedRange range : ranges) {
			    try {
                    List<MethodInvocationData> taintHistory = range.taintHistory;
                    int size = taintHistory.size();
                    // Starts at index 1, so the first invocation in each history is never cut.
                    for (int i = 1; i < size; i++) {
                        MethodInvocationData invocationData = taintHistory.get(i);
                        String returnValue = invocationData.returnValue;
                        if (returnValue != null && invocationData.returnValueTaintRanges != null) {
				            cutStringWithTaint(invocationData, maxStoredStringLength);
                        } else if(invocationData.getInThisValue()!=null && invocationData.returnValueTaintRanges != null && invocationData.projectCallerMethodName != null) {
                            //Without a return value, the "this" value is cut using the return value taint ranges
                            //and then moved back to the "this" value
                            invocationData.setReturnValue(invocationData.getInThisValue());
                            cutStringWithTaint(invocationData, maxStoredStringLength);
                            invocationData.setInThisValue(invocationData.getReturnValue());
                            invocationData.setReturnValue(null);
                        }
					    //InThisValue cut
					    if(invocationData.projectCallerMethodName == null) {
						    // Invocations without a project caller method name always get their
						    // "this" value shortened by the tracker, after any cut above.
						    invocationData.inThisValue = ThreadMethodInvocationDataTracker.cutLongInputString(invocationData.inThisValue);
					    }
				    }
				} catch (Exception e) {
                    LoggerWrapper.error(e);;
                }
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);;
		}
	}

	/**
	 * Acts only when the return value is at least maxLength long, cutting a maxLength window
	 * around the tainted span and shifting the taint areas to the window. Areas are assumed
	 * ordered, since the span runs from the first area's start to the last area's end; an empty
	 * area list throws at get(0) and is only logged, leaving the invocation unchanged.
	 */
	protected static void cutStringWithTaint(MethodInvocationData invocationData, int maxLength) {
		String returnValue = null;
		int cutStartIdx = -1;

		try {
			returnValue = invocationData.getReturnValue();
			if (returnValue != null && returnValue.length() >= maxLength) {

				TaintedValue taintedValue = invocationData.getReturnValueTaintRanges();
				int taintStartIdx = taintedValue.getReturnValueTaint().get(0).getStart();
				int taintEndIdx = taintedValue.getReturnValueTaint().get(taintedValue.getReturnValueTaint().size() - 1).getEnd();

				int taintedAreaLen = taintEndIdx - taintStartIdx;

				// A span that fits is centred: for length 100, max 20 and taint [50,56), span 6,
				// extra 14, side 7, so the window is [43,63) and the taint becomes [7,13).
				if (taintedAreaLen <= maxLength) {
					int extraLen = maxLength - taintedAreaLen;
					int sideAdditionalLen = extraLen / 2;

					if (taintStartIdx < sideAdditionalLen) {
						cutStartIdx = 0;
					} else {
						cutStartIdx = taintStartIdx - sideAdditionalLen;
						// Shifts the window left when it would pass the string end: for length 30,
						// max 20 and taint [25,28), side 8 gives start 17, 17 + 20 - 30 = 7, so
						// the window becomes [10,30).
						int addLen = (cutStartIdx + maxLength) - returnValue.length();
						if (addLen > 0) {
							cutStartIdx = Math.max(0, cutStartIdx - addLen);
						}
					}
				} else {
					// A span wider than maxLength keeps its start and loses the tail beyond the
					// window.
					cutStartIdx = taintStartIdx;
				}

				// cutStartIdx == cut start index ; cutEndIdx == cut end index
				int cutEndIdx = cutStartIdx + maxLength;
				returnValue = returnValue.substring(cutStartIdx, cutEndIdx);

				String newReturnValue = returnValue;
				int tmpLen = returnValue.length();
				if (tmpLen > taintedValue.getLength() ||
					tmpLen + cutStartIdx > taintedValue.getLength()) {
					// The cut value exceeds the tainted value length: trim it and keep the taint offsets
					newReturnValue = returnValue.trim();
					tmpLen = newReturnValue.length();
					// Resetting to 0 keeps the original area offsets unchanged in the shift below,
					// and the length is capped at the recorded taint length.
					cutStartIdx = 0;
					if (tmpLen > taintedValue.getLength()) {
						tmpLen = taintedValue.getLength();
					}
				}
				invocationData.setReturnValue(newReturnValue);

				List<TaintedArea> updatedTaintArr = new ArrayList<>();
				for (TaintedArea area : taintedValue.getReturnValueTaint()) {
					// Areas starting before the window are clamped to 0 and areas ending there are
					// dropped; areas past the window end are not clipped.
					if (area.getStart() - cutStartIdx < 1) {
						if (area.getEnd() - cutStartIdx < 1) {
							continue;
						} else {
							updatedTaintArr.add(new TaintedArea(0, area.getEnd() - cutStartIdx));
						}
					} else {
						updatedTaintArr.add(new TaintedArea(area.getStart() - cutStartIdx, area.getEnd() - cutStartIdx));
					}
				}
				// Replaces the taint object, so other holders of the old TaintedValue keep the
				// uncut areas.
				invocationData.setReturnValueTaintRanges(new TaintedValue(updatedTaintArr, tmpLen));
			}
		} catch (Exception e) {
			LoggerWrapper.error("An error occurred with index: " + cutStartIdx, e);
		}
	}

	/**
	 * Returns the index of the first true entry, or -1 when none is set.
	 */
	private static int findFirstTaintedBit(boolean[] returnValueTaint) {
		for (int i = 0; i < returnValueTaint.length; i++) {
			if (returnValueTaint[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the last true index at or after startIdx, or startIdx itself if none is set; for
	 * [F,T,F,T,F] from 1 it returns 3.
	 */
	private static int findLastTaintedBit(boolean[] returnValueTaint, int startIdx) {
		int lastIdx = startIdx;

		for (int i = startIdx; i < returnValueTaint.length; i++) {
			if (returnValueTaint[i]) {
				lastIdx = i;
			}
		}

		return lastIdx;
	}

}
