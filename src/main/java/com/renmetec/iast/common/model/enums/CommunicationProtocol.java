package com.renmetec.iast.common.model.enums;

/**
 * Type of NewRequestInfoEvent.clientProtocol. Nothing sets that field, so it is always written as
 * null and no constant is needed yet.
 */
public enum CommunicationProtocol {
}
