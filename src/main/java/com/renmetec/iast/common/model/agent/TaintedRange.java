/*
 * Marks a span of a tainted value, from start to end, together with the chain of method calls that
 * carried the taint there. Ranges are built from raw bounds, from another range's bounds with a
 * new call list, or by copying a range and rebuilding every call entry. Equality and hashing look
 * only at the bounds and sorting only at start, so the call history affects neither. toString
 * nests each call's text under the range.
 */
package com.renmetec.iast.common.model.agent;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class TaintedRange implements Comparable<TaintedRange>, Serializable {

    public int start;
    public int end;
    public List<MethodInvocationData> taintHistory;

    /**
     * Takes the bounds from taintedRange but stores newMethodList as given, so the new range and
     * the caller share that list.
     */
    public TaintedRange(TaintedRange taintedRange, List<MethodInvocationData> newMethodList) {
        start = taintedRange.start;
        end = taintedRange.end;
        taintHistory = newMethodList;
    }

    public TaintedRange(int start, int end, List<MethodInvocationData> taintHistory) {
        this.start = start;
        this.end = end;
        this.taintHistory = taintHistory;
    }

    /**
     * Builds a fresh LinkedList and a new MethodInvocationData per entry, in the same order; a
     * null history on the source throws NullPointerException at the loop.
     */
    public TaintedRange(TaintedRange taintedRange) {
        start = taintedRange.start;
        end = taintedRange.end;
        taintHistory = new LinkedList<>();
        for (MethodInvocationData methodInvocationData : taintedRange.getTaintHistory()) {
            // Chooses which return-taint data the copy gets: returnValueTaint when it is non-null
            // with at least one element, otherwise returnValueTaintRanges; every other argument is
            // the same in both branches.
            if (methodInvocationData.getReturnValueTaint() != null &&
                    methodInvocationData.getReturnValueTaint().length > 0) {
                taintHistory.add(
                        new MethodInvocationData(methodInvocationData.projectCallerTypeName,
                                methodInvocationData.projectCallerMethodName,
                                methodInvocationData.callerTypeName,
                                methodInvocationData.callerMethodName,
                                methodInvocationData.fileName,
                                methodInvocationData.fileLineNumber, methodInvocationData.typeName,
                                methodInvocationData.methodName, methodInvocationData.inThisValue,
                                methodInvocationData.inParamsValue, methodInvocationData.origParamsValue,
                                methodInvocationData.outParamsValue, methodInvocationData.outThisValue,
                                methodInvocationData.mainParamId, methodInvocationData.stackTraceElementHash,
                                methodInvocationData.invocationStackTrace,
                                methodInvocationData.stackTraceElements,
                                methodInvocationData.returnValueTaint, methodInvocationData.returnValue,
                                methodInvocationData.innerMethodData));
            } else {
                taintHistory.add(
                        new MethodInvocationData(methodInvocationData.projectCallerTypeName,
                                methodInvocationData.projectCallerMethodName,
                                methodInvocationData.callerTypeName,
                                methodInvocationData.callerMethodName,
                                methodInvocationData.fileName,
                                methodInvocationData.fileLineNumber, methodInvocationData.typeName,
                                methodInvocationData.methodName, methodInvocationData.inThisValue,
                                methodInvocationData.inParamsValue, methodInvocationData.origParamsValue,
                                methodInvocationData.outParamsValue, methodInvocationData.outThisValue,
                                methodInvocationData.mainParamId, methodInvocationData.stackTraceElementHash,
                                methodInvocationData.invocationStackTrace,
                                methodInvocationData.stackTraceElements,
                                methodInvocationData.returnValueTaintRanges,
                                methodInvocationData.returnValue, methodInvocationData.innerMethodData));
            }

        }

    }

    /**
     * Grows the range by one position at its end, e.g. start 3, end 7 becomes start 3, end 8.
     */
    public void increaseRange() {
        end++;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public List<MethodInvocationData> getTaintHistory() {
        return taintHistory;
    }

    public void setTaintHistory(List<MethodInvocationData> taintHistory) {
        this.taintHistory = taintHistory;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a TaintedRange with the
     * same bounds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TaintedRange that = (TaintedRange) o;

        if (this.start != that.start) {
            return false;
        }
        return this.end == that.end;
    }

    @Override
    public int hashCode() {
        // Mixes only the bounds, matching equals; e.g. start 2, end 5 gives 2 * 31 + 5 = 67.
        int result = this.start;
        result = 31 * result + this.end;
        return result;
    }

    @Override
    public int compareTo(TaintedRange o) {
        // Ranges sharing a start compare as 0 whatever their ends, e.g. 2..5 against 2..9,
        // although equals returns false for that pair.
        return this.start < o.start ? -1 : (this.start == o.start ? 0 : 1);
    }

    @Override
    public String toString() {
        return "TaintedRange{" +
                "\n     start=" + start +
                "\n     end=" + end +
                "\n     taintHistory=" + taintHistoryListToString() +
                "\n     }";

    }

    /**
     * Empty string for a null or empty history; each call entry gets a newline and six spaces, one
     * deeper than the range's five-space fields.
     */
    public String taintHistoryListToString() {
        String taintHistoryStr = "";
        if (this.taintHistory != null) {
            for (MethodInvocationData methodInvocationData : this.taintHistory) {
                taintHistoryStr = taintHistoryStr + "\n      " + methodInvocationData.toString();
            }
        }
        return taintHistoryStr;
    }

    /**
     * Leaves taintHistory null and both bounds 0; toString handles the null list but the copy
     * constructor throws on it.
     */
    public TaintedRange() {}
}
