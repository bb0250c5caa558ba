/*
 * JSON reading creates it through the no-argument constructor; projectId is a primitive, so it is
 * 0 when the JSON leaves it out.
 */
package com.renmetec.iast.common.model.agent;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The manager's answer to a registration, read from JSON such as {"projectId":5}.
 */
@Getter
@ToString
@NoArgsConstructor
public class AgentRegistrationResponse {
    private long projectId;
}
