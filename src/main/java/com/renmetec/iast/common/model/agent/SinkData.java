/*
 * Records one sink hit: an id, the tainted ranges that reached it, the taint's source text and the
 * value seen at the sink. It has only the default constructor, so every field starts null or 0
 * until set. toString and taintHistoryListToString build a nested text in which each TaintedRange
 * prints on its own line.
 */
package com.renmetec.iast.common.model.agent;

import java.io.Serializable;
import java.util.List;

public class SinkData implements Serializable {

    private int sinkId;
    private List<TaintedRange> taintHistory;
    private String taintSource;
    private String sinkValue;

    public int getSinkId() {
        return this.sinkId;
    }

    public void setSinkId(int sinkId) {
        this.sinkId = sinkId;
    }

    public List<TaintedRange> getTaintHistory() {
        return this.taintHistory;
    }

    public void setTaintHistory(List<TaintedRange> taintHistory) {
        this.taintHistory = taintHistory;
    }

    public String getTaintSource() {
        return this.taintSource;
    }

    public void setTaintSource(String taintSource) {
        this.taintSource = taintSource;
    }

    public String getSinkValue() {
        return this.sinkValue;
    }

    public void setSinkValue(String sinkValue) {
        this.sinkValue = sinkValue;
    }

    @Override
    public String toString() {
        return "SinkData{" +
                "\n   sinkId=" + sinkId +
                "\n   taintHistory=" + taintHistoryListToString() +
                "\n   taintSource='" + taintSource + '\'' +
                "\n   sinkValue='" + sinkValue + '\'' +
                "\n   }";
    }

    /**
     * Empty string for a null or empty history; each range gets a newline and four spaces, one
     * level deeper than the three-space field lines of SinkData.
     */
    public String taintHistoryListToString() {
        String taintHistoryStr = "";
        if (this.taintHistory != null) {
            for (TaintedRange taintedRange : this.taintHistory) {
                taintHistoryStr = taintHistoryStr + "\n    " + taintedRange.toString();
            }
        }
        return taintHistoryStr;
    }
}
