/*
 * Carries an agent's identity and the set of scan ids it is running; Lombok @Data supplies
 * accessors, equality and toString from both fields.
 */
package com.renmetec.iast.common.model.agent;

import com.renmetec.repackaged.javax.validation.constraints.NotNull;
import lombok.Data;

import java.util.Set;
import java.util.UUID;

@Data
public class HeartbeatData {

    private Set<Long> runningScans;

    @NotNull
    private UUID agentUUID;

    public HeartbeatData(Set<Long> runningScans, @NotNull UUID agentUUID) {
        this.runningScans = runningScans;
        this.agentUUID = agentUUID;
    }

    public HeartbeatData(){}
}
