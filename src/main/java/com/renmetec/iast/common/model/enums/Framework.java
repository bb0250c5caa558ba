/*
 * An endpoint from any other framework has no constant here.
 */
package com.renmetec.iast.common.model.enums;

/**
 * The framework an endpoint was discovered in.
 */
public enum Framework {
    SPRING,
    JERSEY
}
