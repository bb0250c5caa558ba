/*
 * An immutable, serializable span whose constructor parameters are bound to the JSON keys start
 * and end, so it can be read from JSON without setters. Equality and hashing both use the two
 * bounds.
 */
package com.renmetec.iast.common.model.agent;

import com.renmetec.repackaged.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One tainted span of a value. Both bounds are inclusive, so (0, 3) covers four characters.
 */
public class TaintedArea implements Serializable {

    private final int start;
    private final int end;

    /**
     * Bounds are stored as given, with no range check.
     */
    public TaintedArea(@JsonProperty(value = "start") int start, @JsonProperty(value = "end") int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TaintedArea that = (TaintedArea) o;

        return this.start == that.start && this.end == that.end;
    }

    @Override
    public int hashCode() {
        // E.g. (0, 3) hashes to 3; distinct spans can share a hash, as (0, 31) and (1, 0) both
        // give 31.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "TaintedArea{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }
}
