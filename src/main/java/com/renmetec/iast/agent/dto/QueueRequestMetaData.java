/*
 * Adds one queue message's topic, payload and headers to the scan and request identifiers held by
 * RequestMetadata, exposing all of them through getters only.
 */
package com.renmetec.iast.agent.dto;

import java.util.Map;

public class QueueRequestMetaData extends RequestMetadata {

    private String topic;
    private String payload;

    private Map<String, String> messageHeaders;

    public QueueRequestMetaData(long projectId, long scanId, long requestId, int sinkId, String clientIp, String topic, String payload, Map<String, String> messageHeaders) {
        super(projectId, scanId, requestId, sinkId, clientIp);
        this.topic = topic;
        // Stored as given, with no length cut like the one QueueData applies.
        this.payload = payload;
        this.messageHeaders = messageHeaders;
    }

    public String getTopic() {
        return this.topic;
    }

    public String getPayload() {
        return this.payload;
    }

    public Map<String, String> getMessageHeaders() {
        return this.messageHeaders;
    }

    @Override
    public String toString() {
        // Puts the parent's RequestMetadata{...} text first, then this block after a comma.
        return super.toString() +
                ", QueueRequestMetaData{" +
                "topic='" + topic + '\'' +
                ", payload='" + payload + '\'' +
                ", messageHeaders='" + messageHeaders + '\'' +
                '}';
    }
}
