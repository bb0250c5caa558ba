/*
 * Built once through the generated builder and read through generated getters; relativeUrl alone
 * has a setter, so it is the only value that can change after building.
 */
package com.renmetec.iast.agent.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.UUID;

/**
 * Sent as JSON to the manager to start a scan of an application. Fields left out of the builder
 * stay null, and serverPort stays 0.
 */
@Getter
@ToString
@Builder
public class ScanRegistrationRequest {
    private String name;
    private String serverIp;
    private int serverPort;
    @Setter
    private String relativeUrl;
    private String agentVersion;
    private UUID agentUUID;
    private String scanTag;
    private String team;
    private String projectTag;
}
