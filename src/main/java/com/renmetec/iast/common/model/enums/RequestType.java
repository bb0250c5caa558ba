/*
 * NONE is RequestInfo's default when no type is given.
 */
package com.renmetec.iast.common.model.enums;

/**
 * What started a traced request: an HTTP call, a queue message, or neither.
 */
public enum RequestType {
    HTTP,
    QUEUE,
    NONE
}
