/*
 * Carries one traced request's details, with the request type starting as NONE and changed only by
 * a constructor. The constructors fill the request side. The setters let the response code,
 * headers and body, as well as the request headers and method, be added or replaced once they are
 * known. toString prints every field but leaves out the parameter values.
 */
package com.renmetec.iast.agent.dto;

import com.renmetec.iast.common.model.enums.RequestType;

import java.util.Map;

/**
 * What the agent knows about the request being traced. The HTTP constructor fills in everything;
 * the shorter ones carry only the request type and the client IP, and the rest stays null.
 */
public class RequestInfo {

    /**
     * The no-argument and client-IP constructors keep this default, so such a request has no type.
     */
    private RequestType requestType = RequestType.NONE;
    private Map<String, String> requestHeaders;
    private String requestBody;
    private String requestMethod;
    private String clientIp;
    private Map<String, String[]> parameterMap;
    /**
     * Boxed so it can stay null until a code is known; the setter takes an int, so it can never
     * put null back.
     */
    private Integer responseCode;
    private Map<String, String> responseHeaders;
    private String responseBody;

    /**
     * Every field stays null and the type stays NONE.
     */
    public RequestInfo() {
    }

    public RequestInfo(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Only the type and IP are set; the HTTP fields stay null whatever type is passed, even HTTP.
     */
    public RequestInfo(RequestType requestType, String clientIp) {
        this.requestType = requestType;
        this.clientIp = clientIp;
    }

    /**
     * The request type is HTTP.
     */
    public RequestInfo(Map<String, String> requestHeaders, String requestBody, String requestMethod, String clientIp,
                       Map<String, String[]> parameterMap, Integer responseCode, Map<String, String> responseHeaders,
                       String responseBody) {
        this.requestType = RequestType.HTTP;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
        this.requestMethod = requestMethod;
        this.clientIp = clientIp;
        this.parameterMap = parameterMap;
        this.responseCode = responseCode;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getClientIp() {
        return clientIp;
    }

    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    /**
     * The int is autoboxed into the Integer field.
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        // The parameter map holds arrays, so only its keys are shown.
        return "RequestInfo{" +
                "requestType=" + requestType +
                ", requestMethod='" + requestMethod + '\'' +
                ", clientIp='" + clientIp + '\'' +
                ", requestHeaders=" + requestHeaders +
                ", requestBody='" + requestBody + '\'' +
                ", parameters=" + (parameterMap == null ? null : parameterMap.keySet()) +
                ", responseCode=" + responseCode +
                ", responseHeaders=" + responseHeaders +
                ", responseBody='" + responseBody + '\'' +
                '}';
    }
}
