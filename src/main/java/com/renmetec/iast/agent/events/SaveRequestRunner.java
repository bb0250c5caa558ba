/*
 * Builds a request-info event for the manager at construction time and posts it when run. The
 * constructor picks an HTTP, queue or basic event by the metadata's runtime type and fills the
 * type-specific fields. It then adds counters from the current trace context and common ids from
 * the metadata. Because all data is captured in the constructor, it must be called where that
 * trace context is current; run only sends the prepared event and logs failures.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.HttpRequestMetadata;
import com.renmetec.iast.agent.dto.QueueRequestMetaData;
import com.renmetec.iast.agent.dto.RequestMetadata;
import com.renmetec.iast.agent.utils.CodeCoverage;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.NewHttpRequestInfoEvent;
import com.renmetec.iast.common.model.dto.manager.NewQueueRequestInfoEvent;
import com.renmetec.iast.common.model.dto.manager.NewRequestInfoEvent;

import java.util.Map;
import java.util.Set;

public class SaveRequestRunner implements Runnable {
    /**
     * Upper bound, in characters, on the response body copied into HTTP events.
     */
    private static final int MAX_RESPONSE_BODY_SIZE = 255;

    private NewRequestInfoEvent event = new NewRequestInfoEvent();


    public SaveRequestRunner(RequestMetadata requestMetadata, int requestHash, String title) {

        if (requestMetadata instanceof HttpRequestMetadata) {
            event = new NewHttpRequestInfoEvent();
            ((NewHttpRequestInfoEvent) event).setUrl(((HttpRequestMetadata) requestMetadata).getRequestURL());
            ((NewHttpRequestInfoEvent) event).setHttpMethod(((HttpRequestMetadata) requestMetadata).getRequestMethod());
            ((NewHttpRequestInfoEvent) event).setRequestHttpHeader(StringUtils.getHeaderAsString(((HttpRequestMetadata) requestMetadata).getRequestHeaders()));
            ((NewHttpRequestInfoEvent) event).setRequestHttpBody(((HttpRequestMetadata) requestMetadata).getRequestBody());
            ((NewHttpRequestInfoEvent) event).setTitle(title);
            ((NewHttpRequestInfoEvent) event).setResponseCode((((HttpRequestMetadata) requestMetadata).getResponseCode()));

            ((NewHttpRequestInfoEvent) event).setResponseHttpHeader(StringUtils.getHeaderAsString(((HttpRequestMetadata) requestMetadata).getResponseHeaders()));
            String responseBody = ((HttpRequestMetadata) requestMetadata).getResponseBody();
            // A null body becomes empty; a body of 1000 characters keeps its first 255, and one of
            // 100 is kept whole.
            responseBody = responseBody == null ? "" : responseBody.substring(0, Math.min(responseBody.length(), MAX_RESPONSE_BODY_SIZE));
            ((NewHttpRequestInfoEvent) event).setResponseHttpBody(responseBody);

        } else if (requestMetadata instanceof QueueRequestMetaData) {
            event = new NewQueueRequestInfoEvent();
            ((NewQueueRequestInfoEvent) event).setTopic(((QueueRequestMetaData) requestMetadata).getTopic());
            ((NewQueueRequestInfoEvent) event).setPayload(((QueueRequestMetaData) requestMetadata).getPayload());
            ((NewQueueRequestInfoEvent) event).setMessageHeaders(StringUtils.getHeaderAsString(((QueueRequestMetaData) requestMetadata).getMessageHeaders()));
        } else { // other request types, leaving the basics only
            // For metadata of any other type, only the fields set after this branch are filled.
            event = new NewRequestInfoEvent();
        }

        TraceContextFactory factory = TraceContextFactory.factory;
        // Source and sink counts come from the trace context held at construction, so activity
        // later in the request is not counted.
        TraceContext currTraceContext = TraceContextFactory.container.get();
        event.setSourceCounter(currTraceContext.getSourcesCount());
        event.setSinkCounter(currTraceContext.getSinksCount());
        event.setProjectId(requestMetadata.getProjectId());
        event.setRequestId(requestMetadata.getRequestId());
        event.setScanId(requestMetadata.getScanId());
        event.setRequestHash(requestHash);
        event.setClientIP(requestMetadata.getClientIp());
        // Method coverage is a copy taken from CodeCoverage, not the trace context's invoked
        // methods that the debug output below uses.
        event.setMethodCoverage(CodeCoverage.getInvokedMethodsCopy());//should get all the methods per request

        if (LoggerWrapper.isDebugEnabled()) {
            //debug print for development
            String msg = "\nMETHOD_COVERAGE: Newly invoked method in current request:";
            Map<String, Set<String>> all = currTraceContext.getInvokedMethods();
            if (all != null) {
                for (String clazz : all.keySet()) {
                    msg += "\nclass name: " + clazz + "\n methods: " + all.get(clazz) + "\n total methods: " + all.get(clazz).size();
                }
                LoggerWrapper.debug(msg);
            }
        }
    }

    @Override
    public void run() {
        try {
            final ManagerClient client = ManagerClient.getInstance();
            client.postRequestInfo(event);
        } catch (Exception ex) {
            LoggerWrapper.error("SaveRequestRunner ", ex);
        }
    }
}
