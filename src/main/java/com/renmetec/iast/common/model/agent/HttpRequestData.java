/*
 * Extends the common request record with the HTTP request URL, headers, body and method, plus the
 * response headers, length and status code. The full constructor passes the scan, project, sink
 * and language fields up to RequestData and fills the HTTP fields itself; the shorter one fills
 * only the HTTP fields. toString prints the HTTP fields first and then embeds the inherited
 * RequestData text.
 */
package com.renmetec.iast.common.model.agent;

import java.util.List;

public class HttpRequestData extends RequestData {

    private String requestURL;
    private String requestHttpHeader;
    private String requestHttpBody;
    private String requestHttpMethod;
    private String responseHttpHeader;
    /**
     * Held as a String, unlike the Integer status code, so no parsing happens here.
     */
    private String responseContentLength;
    /**
     * Boxed so a missing status can be null, which toString prints as responseHttpCode=null.
     */
    private Integer responseHttpCode;

    public HttpRequestData() {
    }

    /**
     * Forwards the ids, client address, hash, sinks and language to RequestData in that
     * constructor's own argument order, which differs from this one's: requestHash follows the
     * HTTP method here but follows clientIp there.
     */
    public HttpRequestData(long projectId, long scanId, long requestId, String clientIp, String requestURL,
                           String requestHttpHeader, String requestHttpBody, String requestHttpMethod, int requestHash,
                           String responseHttpHeader, String responseContentLength, Integer responseHttpCode,
                           List<SinkData> sinkDataList, ProgrammingLanguage languageId) {
        super(projectId, scanId, requestId, clientIp, requestHash, sinkDataList, languageId);
        this.requestURL = requestURL;
        this.requestHttpHeader = requestHttpHeader;
        this.requestHttpBody = requestHttpBody;
        this.requestHttpMethod = requestHttpMethod;
        this.responseHttpHeader = responseHttpHeader;
        this.responseContentLength = responseContentLength;
        this.responseHttpCode = responseHttpCode;
    }

    public HttpRequestData(String requestURL, String requestHttpHeader, String requestHttpBody, String requestHttpMethod,
                           String responseHttpHeader, String responseContentLength, Integer responseHttpCode) {
        this.requestURL = requestURL;
        this.requestHttpHeader = requestHttpHeader;
        this.requestHttpBody = requestHttpBody;
        this.requestHttpMethod = requestHttpMethod;
        this.responseHttpHeader = responseHttpHeader;
        this.responseContentLength = responseContentLength;
        this.responseHttpCode = responseHttpCode;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestHttpHeader() {
        return requestHttpHeader;
    }

    public void setRequestHttpHeader(String requestHttpHeader) {
        this.requestHttpHeader = requestHttpHeader;
    }

    public String getRequestHttpBody() {
        return requestHttpBody;
    }

    public void setRequestHttpBody(String requestHttpBody) {
        this.requestHttpBody = requestHttpBody;
    }

    public String getRequestHttpMethod() {
        return requestHttpMethod;
    }

    public void setRequestHttpMethod(String requestHttpMethod) {
        this.requestHttpMethod = requestHttpMethod;
    }

    public String getResponseHttpHeader() {
        return responseHttpHeader;
    }

    public void setResponseHttpHeader(String responseHttpHeader) {
        this.responseHttpHeader = responseHttpHeader;
    }

    public String getResponseContentLength() {
        return responseContentLength;
    }

    public void setResponseContentLength(String responseContentLength) {
        this.responseContentLength = responseContentLength;
    }

    public Integer getResponseHttpCode() {
        return responseHttpCode;
    }

    public void setResponseHttpCode(Integer responseHttpCode) {
        this.responseHttpCode = responseHttpCode;
    }

    @Override
    public String toString() {
        // Built first so the parent's text, including its sink list, can be appended after a line
        // break inside this object's braces.
        String requestData = super.toString();
        return "HttpRequestData{" +
                "requestURL='" + requestURL + '\'' +
                ", requestHttpHeader='" + requestHttpHeader + '\'' +
                ", requestHttpBody='" + requestHttpBody + '\'' +
                ", requestHttpMethod='" + requestHttpMethod + '\'' +
                ", responseHttpHeader='" + responseHttpHeader + '\'' +
                ", responseContentLength='" + responseContentLength + '\'' +
                ", responseHttpCode=" + responseHttpCode +
                "\n " + requestData +
                '}';
    }
}
