/*
 * JAVA is the only constant, so every value sent names Java.
 */
package com.renmetec.iast.common.model.agent;

/**
 * The language reported with request data and asked for in the exclusions query.
 */
public enum ProgrammingLanguage {
    JAVA
}
