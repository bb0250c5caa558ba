/*
 * A mutable record of one request's flow, with Lombok generating getters, setters, equals,
 * hashCode and toString for every field. A flow begins with startNewFlowFromSource, and each
 * outgoing call is then appended with addSink. Nothing is synchronized, so a single breadcrumb
 * must be used by one thread at a time.
 */
package com.renmetec.iast.common.model.dto.manager.breadcrumbs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * Links one request to the services it calls. The uuid names the whole flow and travels with
 * every outgoing call, together with this service's sequenceId, under the header names CX_UUID and
 * CX_SEQUENCE. A service that receives them continues the flow with sequenceId + 1; a request
 * without them starts a new flow at 0. Sent to the manager as JSON when the request ends.
 */
@Data
public class ServiceBreadcrumb implements Serializable {
    /**
     * Names of the HTTP headers, Kafka record headers and RabbitMQ message headers that carry the
     * flow's uuid and the sender's sequenceId.
     */
    public static final String CX_UUID = "iast-breadcrumb-uuid";
    public static final String CX_SEQUENCE = "iast-breadcrumb-sequence";

    /**
     * Null until a flow is started or taken over, and the breadcrumb is only sent once it is set.
     */
    private String uuid;
    /**
     * 0 for the first service in a flow.
     */
    private long sequenceId;
    private long projectId;
    private long scanId;
    private int requestHash;
    private Media source;
    /**
     * Starts empty and is never null unless the generated setter is given null.
     */
    private List<Media> sinks = new ArrayList<>();

    /**
     * Adds an outgoing call: a database query, an HTTP call or a queue message.
     */
    public void addSink(Media sink) {
        sinks.add(sink);
    }

    /**
     * Makes this service the first of a new flow: a random uuid, sequence 0, the given source and
     * no sinks yet.
     */
    public void startNewFlowFromSource(Media source) {
        this.source = source;
        // A random UUID in its 36-character text form.
        this.uuid = UUID.randomUUID().toString();
        this.sequenceId = 0;
        // A fresh list instead of clear(), so a list obtained earlier through getSinks keeps its
        // old sinks.
        this.sinks = new ArrayList<>();
    }
}
