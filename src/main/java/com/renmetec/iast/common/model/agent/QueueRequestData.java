/*
 * Extends the common request record with a message topic, payload and header map. These three
 * fields are set only through the constructors, as no setters exist; the three-argument form
 * leaves every inherited field at its default.
 */
package com.renmetec.iast.common.model.agent;

import java.util.List;
import java.util.Map;

public class QueueRequestData extends RequestData {

    private String topic;
    private String payload;
    private Map<String, String> messageHeaders;

    public QueueRequestData() {}

    public QueueRequestData(String topic, String payload, Map<String, String> messageHeaders) {
        this.topic = topic;
        this.payload = payload;
        this.messageHeaders = messageHeaders;
    }


    public QueueRequestData(long projectId, long scanId, long requestId, String clientIp, int requestHash,
                            List<SinkData> sinkDataList, ProgrammingLanguage languageId, String topic, String payload,
                            Map<String, String> messageHeaders) {
        super(projectId, scanId, requestId, clientIp, requestHash, sinkDataList, languageId);
        this.topic = topic;
        this.payload = payload;
        this.messageHeaders = messageHeaders;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Returns the same map the constructor received, so changes made through it show in this
     * object.
     */
    public Map<String, String> getMessageHeaders() {
        return messageHeaders;
    }
}
