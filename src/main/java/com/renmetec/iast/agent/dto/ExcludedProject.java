/*
 * A read-only value whose single field can only be filled by JSON reading, since it has no setter
 * or constructor.
 */
package com.renmetec.iast.agent.dto;

/**
 * A project the manager excludes from tracing, read from JSON. Only its name is used.
 */
public class ExcludedProject {

    /**
     * Stays null when the JSON leaves it out.
     */
    private String name;

    public String getName() {
        return name;
    }
}
