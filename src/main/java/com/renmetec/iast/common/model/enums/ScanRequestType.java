/*
 * NewQueueRequestInfoEvent sets MESSAGE_QUEUE itself in its constructor.
 */
package com.renmetec.iast.common.model.enums;

/**
 * Written as the JSON type id of NewRequestInfoEvent, so each name must match a name in its
 * JsonSubTypes.
 */
public enum ScanRequestType {
    HTTP,
    MESSAGE_QUEUE
}
