/*
 * Lombok generates the builder, getters and toString but no setters, so every value must be given
 * to the builder.
 */
package com.renmetec.iast.common.model.agent;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.UUID;

/**
 * Sent as JSON to the manager when an application is registered. Fields left out of the builder
 * stay null, and serverPort stays 0.
 */
@Getter
@ToString
@Builder
public class AgentProjectRegistrationRequest {
    private String name;
    private String serverIp;
    private int serverPort;
    private String agentVersion;
    private UUID agentUUID;
    private String team;
    private String projectTag;
}
