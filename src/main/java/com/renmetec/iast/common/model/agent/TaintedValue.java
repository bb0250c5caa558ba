/*
 * Pairs a list of tainted areas with the length of the string they apply to. The JSON names on the
 * constructor match the getters, so getLength writes the stringLength field under "length" and the
 * constructor reads it back by that name.
 */
package com.renmetec.iast.common.model.agent;

import com.renmetec.repackaged.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class TaintedValue implements Serializable {

    private int stringLength;
    private List<TaintedArea> returnValueTaint;

    public TaintedValue(@JsonProperty(value = "returnValueTaint") List<TaintedArea> returnValueTaint,
                        @JsonProperty(value = "length") int length){
        this.returnValueTaint = returnValueTaint;
        this.stringLength = length;
    }

    public int getLength() {
        return stringLength;
    }

    public List<TaintedArea> getReturnValueTaint() {
        return returnValueTaint;
    }

    /**
     * Sets the list and the length in one call so the two stay in step.
     */
    public void setReturnValueTaint(List<TaintedArea> returnValueTaint, int length) {
        this.returnValueTaint = returnValueTaint;
        this.stringLength = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TaintedValue that = (TaintedValue) o;

        if (this.stringLength != that.stringLength) return false;
        return Objects.equals(this.returnValueTaint, that.returnValueTaint);
    }

    @Override
    public int hashCode() {
        // Seeded with 17, then folds in the length and the list's hash; e.g. length 3 with a null
        // list gives (17 * 31 + 3) * 31 = 16430.
        int result = 17;
        result = 31 * result + this.stringLength;
        result = 31 * result + (returnValueTaint != null ? returnValueTaint.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TaintedValue{" +
                "stringLength=" + stringLength +
                ", returnValueTaint=" + returnValueTaint +
                '}';
    }
}
