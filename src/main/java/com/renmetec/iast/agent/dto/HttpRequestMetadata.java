/*
 * Combines the identifiers and client IP kept by RequestMetadata with the HTTP exchange captured
 * for one request. Every value is set once in the constructor and only read afterwards, since
 * there are no setters. The maps are stored as passed, so later changes the caller makes to them
 * show through the getters and toString.
 */
package com.renmetec.iast.agent.dto;

import java.util.Map;

/**
 * Request metadata plus the HTTP request and response seen by the agent.
 */
public class HttpRequestMetadata extends RequestMetadata {

    private String requestURL;
    private Map<String, String> requestHeaders;
    private String requestBody;
    private String requestMethod;
    /**
     * Each parameter name maps to all of its values, as a servlet request gives them.
     */
    private Map<String, String[]> parameterMap;
    /**
     * Boxed, so a missing response code can stay null.
     */
    private Integer responseCode;
    private Map<String, String> responseHeaders;
    private String responseBody;

    public HttpRequestMetadata(long projectId, long scanId, long requestId, int sinkId, String requestURL,
                               Map<String, String> requestHeaders, String requestBody, String requestMethod,
                               String clientIp, Map<String, String[]> parameterMap, Integer responseCode,
                               Map<String, String> responseHeaders, String responseBody) {
        // The identifiers and client IP are handed to RequestMetadata; this class keeps only the
        // HTTP fields.
        super(projectId, scanId, requestId, sinkId, clientIp);
        this.requestURL = requestURL;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
        this.requestMethod = requestMethod;
        this.parameterMap = parameterMap;
        this.responseCode = responseCode;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Null strings and maps print as "null", and a null parameter map prints as null instead of
     * failing on keySet.
     */
    @Override
    public String toString() {
        // The HTTP fields are appended after the base RequestMetadata text; of the parameter map
        // only the names are shown.
        return super.toString() +
                ", HttpRequestMetadata{" +
                "requestURL='" + requestURL + '\'' +
                ", requestMethod='" + requestMethod + '\'' +
                ", requestHeaders=" + requestHeaders +
                ", requestBody='" + requestBody + '\'' +
                ", parameters=" + (parameterMap == null ? null : parameterMap.keySet()) +
                ", responseCode=" + responseCode +
                ", responseHeaders=" + responseHeaders +
                ", responseBody='" + responseBody + '\'' +
                '}';
    }
}
