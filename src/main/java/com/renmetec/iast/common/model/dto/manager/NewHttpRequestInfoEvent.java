/*
 * Carries one scanned HTTP exchange, adding the URL, request and response headers and bodies,
 * method, page title and status code to the shared request event fields. Both constructors set the
 * scan request type to HTTP. The parent's Jackson type id is read from that field, so serialized
 * instances are tagged with the HTTP subtype name.
 */
package com.renmetec.iast.common.model.dto.manager;

import com.renmetec.iast.common.model.enums.ScanRequestType;
import com.renmetec.repackaged.javax.validation.constraints.Pattern;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Data;

@Data
public class NewHttpRequestInfoEvent extends NewRequestInfoEvent implements Serializable {
    private String url;
    private String requestHttpHeader;
    private String requestHttpBody;
    /**
     * Bean Validation matches the whole string, so only these exact uppercase method names pass,
     * for example "get" fails; a null method is accepted.
     */
    @Pattern(regexp = "GET|HEAD|POST|PUT|PATCH|DELETE|OPTIONS|TRACE", message = "Not a valid HTTP method")
    private String httpMethod;
    private String title;
    private Integer responseCode;
    private String responseHttpHeader;
    private String responseHttpBody;

    @ConstructorProperties({"url", "requestHttpHeader", "requestHttpBody", "httpMethod", "title", "responseCode",
            "responseHttpHeader", "responseHttpBody"})
    public NewHttpRequestInfoEvent(String url, String requestHttpHeader, String requestHttpBody, String httpMethod,
                                    String title, Integer responseCode, String responseHttpHeader, String responseHttpBody) {
        this.url = url;
        this.requestHttpHeader = requestHttpHeader;
        this.requestHttpBody = requestHttpBody;
        this.httpMethod = httpMethod;
        this.title = title;
        this.responseCode = responseCode;
        this.responseHttpHeader = responseHttpHeader;
        this.responseHttpBody = responseHttpBody;
        // The implicit super call runs the parent's no-arg constructor, which leaves the type tag
        // unset, so it is set through the inherited setter afterwards.
        setScanRequestType(ScanRequestType.HTTP);
    }

    public NewHttpRequestInfoEvent() {
        setScanRequestType(ScanRequestType.HTTP);
    }
}
