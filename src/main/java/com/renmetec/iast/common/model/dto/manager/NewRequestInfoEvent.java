/*
 * Base event for one scanned request: project, scan and request ids, the request hash, source and
 * sink counters, the client protocol, address and port, and method coverage as a map of string
 * keys to string sets. Jackson reads and writes the concrete subtype through the scanRequestType
 * property, mapping HTTP and MESSAGE_QUEUE to the two registered subclasses. When that property is
 * absent on input, the HTTP subtype is built. Validation constraints on fields are checked only
 * when a validator is run on the object.
 */
package com.renmetec.iast.common.model.dto.manager;

import com.renmetec.iast.common.model.enums.CommunicationProtocol;
import com.renmetec.iast.common.model.enums.ScanRequestType;
import com.renmetec.repackaged.fasterxml.jackson.annotation.JsonSubTypes;
import com.renmetec.repackaged.fasterxml.jackson.annotation.JsonTypeId;
import com.renmetec.repackaged.fasterxml.jackson.annotation.JsonTypeInfo;
import com.renmetec.repackaged.javax.validation.constraints.Min;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@JsonSubTypes({
        @JsonSubTypes.Type(value = NewHttpRequestInfoEvent.class, name = "HTTP"),
        @JsonSubTypes.Type(value = NewQueueRequestInfoEvent.class, name = "MESSAGE_QUEUE")
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = NewHttpRequestInfoEvent.class, property = "scanRequestType")
@NoArgsConstructor
public class NewRequestInfoEvent implements Serializable
{
    private long projectId;
    private long scanId;
    // Values below 1 fail validation; the no-arg constructor leaves this at the primitive default
    // 0, which also fails until it is set.
    @Min(value = 1)
    private long requestId;
    private int requestHash;
    private int sourceCounter;
    private int sinkCounter;
    private CommunicationProtocol clientProtocol;
    private String clientIP;
    private Integer clientPort;
    private Map<String, Set<String>> methodCoverage;
    // With @JsonTypeId this field's value becomes the written type id, so its enum name must match
    // a subtype name listed above. It is excluded from equals and hashCode, so two events
    // differing only in type compare equal.
    @JsonTypeId
    @EqualsAndHashCode.Exclude
    private ScanRequestType scanRequestType;

    // @ConstructorProperties names each parameter in order so tools that honor it can build the
    // event from named properties; unlike the subclass constructors, the type tag here comes from
    // the caller.
    @ConstructorProperties({"projectId", "scanId", "requestId", "requestHash", "sourceCounter", "sinkCounter",
            "clientProtocol", "clientIP", "clientPort", "methodCoverage", "scanRequestType"})
    public NewRequestInfoEvent(long projectId, long scanId, long requestId, int requestHash, int sourceCounter,
                               int sinkCounter, CommunicationProtocol clientProtocol, String clientIP, Integer clientPort,
                               Map<String, Set<String>> methodCoverage, ScanRequestType scanRequestType) {
        this.projectId = projectId;
        this.scanId = scanId;
        this.requestId = requestId;
        this.requestHash = requestHash;
        this.sourceCounter = sourceCounter;
        this.sinkCounter = sinkCounter;
        this.clientProtocol = clientProtocol;
        this.clientIP = clientIP;
        this.clientPort = clientPort;
        this.methodCoverage = methodCoverage;
        this.scanRequestType = scanRequestType;
    }
}
