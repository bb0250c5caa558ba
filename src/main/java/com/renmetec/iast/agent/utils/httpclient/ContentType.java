/*
 * Enumerates the two Content-Type values that CxHttpClient.setContentType can send, each returned
 * by get().
 */
package com.renmetec.iast.agent.utils.httpclient;

public enum ContentType {
    APP_JSON("application/json"),
    APP_OCTET_STREAM("application/octet-stream");

    private String val;
    public String get() {
        return val;
    }

    ContentType(String val){
        this.val = val;
    }
}
