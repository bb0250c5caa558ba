/*
 * Trace context kinds; standalone scan tracing starts contexts of kind STANDALONE.
 */
package com.renmetec.iast.agent.context;

public enum TraceContextKind {
    HTTP,
    STANDALONE,
}
