/*
 * Holds one queue message's topic, payload and headers, cutting the payload to the agent's
 * configured maximum stored string length when built.
 */
package com.renmetec.iast.agent.dto;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;

import java.util.Map;

public class QueueData {

    private String topic;
    private String payload;
    private Map<String, String> messageHeaders;

    /**
     * Initializers run before the constructor body, so this limit is set before the payload is
     * cut.
     */
    private int maxStoredStringLength = ConfigurationSetup.getConfig().getAgentConfig().getMaxStoredStringLength();

    public QueueData(String topic, String payload, Map<String, String> messageHeaders) {

        this.topic = topic;
        // With a limit of 5, "abcdefgh" keeps "abcde"; shorter payloads stay whole, and a null
        // payload throws NullPointerException.
        this.payload = payload.substring(0,Math.min(payload.length(), maxStoredStringLength));
        this.messageHeaders = messageHeaders;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }

    public Map<String, String> getMessageHeaders() {
        return messageHeaders;
    }

    @Override
    public String toString() {
        return "QueueData(topic=" + this.getTopic() + ", payload=" + this.getPayload() + ", messageHeaders=" + this.getMessageHeaders() + ")";
    }

    @Override
    public QueueData clone() {
        // The copy re-cuts the payload against the limit read now and shares the same headers map.
        return new QueueData(topic, payload, this.messageHeaders);
    }

}
