/*
 * Helpers for Vert.x HTTP hooks: one copies the global trace context onto the current context, and
 * getRequestInfo turns a request and response pair into a RequestInfo. getRequestInfo builds the
 * parameter map once, stores it on the trace context, and reuses it for the rebuilt body; headers
 * come from getHeadersInfo. The three public static maps are for other code to fill, since this
 * class's methods do not touch them.
 */
package com.renmetec.iast.agent.utils.vertx;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class VertxUtils {

        /**
         * Weak keys let an entry disappear once its response is no longer strongly reachable
         * elsewhere.
         */
        public static Map<HttpServerResponse, Integer> requestHashBasedOnRouting = new WeakHashMap<>();
        public static Map<HttpServerResponse, HttpServerRequest> serverResponseMap = new HashMap<>();

        private static final char EQUAL = '=';
        private static final char PARAM_AND = '&';
        public static Map<Long, String> vertApplications = new HashMap<Long, String>();

        /**
         * When the current context's application id is 0, a clone of the global context with
         * shouldTrace set is stored in TraceContextFactory.container; otherwise the current
         * context is updated from the global one.
         */
        public static void cloneTraceContext() {
                TraceContextFactory traceFactory = TraceContextFactory.getFactory();
                if (traceFactory.getContext().getApplicationId() == 0){
                        TraceContext cloneTraceContext = traceFactory.globalTraceContext.clone();
                        cloneTraceContext.shouldTrace = true;
                        TraceContextFactory.container.set(cloneTraceContext);
                }else{
                        traceFactory.getContext().updateTraceContext(traceFactory.globalTraceContext);
                }
        }

        public static RequestInfo getRequestInfo(HttpServerRequest req, HttpServerResponse res, TraceContext traceContext) {
                try
                {
                        // A missing request or response, or any exception while building, yields
                        // null; exceptions are logged first.
                        if(req == null || res == null){
                                return null;
                        }
                        Map<String, String[]> requestParameterMap = getParametersMap(req);

                        // The trace context receives the same map instance that goes into
                        // RequestInfo.
                        traceContext.setRequestParameterMap(requestParameterMap);

                        // Request header names keep their case while response header names are
                        // lowercased; the last field is always the literal "N/A".
                        return new RequestInfo(getHeadersInfo(req.headers(), false),
                                buildRequestBody(requestParameterMap),
                                req.rawMethod(),
                                req.localAddress().host(),
                                requestParameterMap,
                                res.getStatusCode(),
                                getHeadersInfo(res.headers(), true),
                                "N/A");
                } catch (Exception e) {
                        LoggerWrapper.error(e);
                        return null;
                }
        }


        /**
         * Groups repeated parameter names in entry order, e.g. "a=1&a=2&b=3" becomes {a:[1,2],
         * b:[3]}.
         */
        private static Map<String, String[]> getParametersMap(HttpServerRequest req) {
                Map<String, List> parametersList = new HashMap();

                List<Map.Entry<String, String>> entries = req.params().entries();
                for(Map.Entry<String, String> entry : entries){
                        if(!parametersList.containsKey(entry.getKey())){
                                parametersList.put(entry.getKey(), new ArrayList<String>());

                        }
                        parametersList.get(entry.getKey()).add(entry.getValue());
                }

                Map<String, String[]> parametersMap = new HashMap<>();

                for(String parameter : parametersList.keySet()){
                        parametersMap.put(parameter, (String[]) parametersList.get(parameter).toArray(new String[0]));
                }

                return parametersMap;
        }

        public static Map<String, String> getHeadersInfo(MultiMap headers, boolean isLowerCase) {
                List<Map.Entry<String, String>> headersEntries = headers.entries();
                Map<String, String> headersMap = new HashMap<>();
                // Copies at most 1000 entries; a repeated name keeps only its last copied value,
                // and with lowercasing "Content-Type" and "content-type" merge into one key.
                int cnt = 1000;
                for (Map.Entry<String, String> entry : headersEntries) {
                        headersMap.put(isLowerCase ? entry.getKey().toLowerCase():entry.getKey(), entry.getValue());
                        if(--cnt == 0){
                                break;
                        }
                }

                return headersMap;
        }

        /**
         * Joins name=value pairs with '&', each value rendered by HttpUtils.arrayToString; pair
         * order follows HashMap iteration rather than the request, and an empty map gives an empty
         * string.
         */
        private static String buildRequestBody(Map<String,String[]> map) {
                StringBuilder strBuf = new StringBuilder();
                for (Map.Entry<String, String[]> stringEntry : map.entrySet()) {
                        if (strBuf.length() > 0)
                                strBuf.append(PARAM_AND);
                        strBuf.append(stringEntry.getKey()).append(EQUAL).append(HttpUtils.arrayToString(stringEntry.getValue()));
                }
                return strBuf.toString();
        }
}
