/*
 * Holds the fields shared by every captured request: project, scan and request ids, client
 * address, language, a hash, the list of sink hits, and three scan-progress values. Subclasses
 * call the seven-argument constructor to fill the identity fields; finishScan, expectedNumResults
 * and firstRequest are never set by a constructor and start false, 0 and false until their setters
 * run. toString nests each SinkData's own text under this record.
 */
package com.renmetec.iast.common.model.agent;

import com.renmetec.repackaged.javax.validation.constraints.Min;

import java.io.Serializable;
import java.util.List;

public class RequestData implements Serializable {

    /**
     * Both ids carry a lower bound of 1, so a record built with the no-argument constructor would
     * fail that check until both ids are set.
     */
    @Min(value = 1, message = "projectId cannot be less then 1")
    private long projectId;

    @Min(value = 1, message = "scanId cannot be less then 1")
    private long scanId;

    private long requestId;
    private String clientIp;
    private ProgrammingLanguage languageId;
    /**
     * A hash of 0 cannot be told apart from one never set, since 0 is the starting value.
     */
    private int requestHash = 0;
    private List<SinkData> sinkDataList;
    private boolean finishScan;
    private int expectedNumResults;
    private boolean firstRequest;

    public RequestData() {}

    public RequestData(long projectId, long scanId, long requestId, String clientIp, int requestHash,
                       List<SinkData> sinkDataList, ProgrammingLanguage languageId) {
        this.projectId = projectId;
        this.scanId = scanId;
        this.requestId = requestId;
        this.clientIp = clientIp;
        this.requestHash = requestHash;
        this.sinkDataList = sinkDataList;
        this.languageId = languageId;
    }

    public long getProjectId() {
        return this.projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getScanId() {
        return this.scanId;
    }

    public void setScanId(long scanId) {
        this.scanId = scanId;
    }

    public long getRequestId() {
        return this.requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getClientIp() {
        return this.clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getRequestHash() {
        return this.requestHash;
    }

    public void setRequestHash(int requestHash) {
        this.requestHash = requestHash;
    }

    public List<SinkData> getSinkDataList() {
        return this.sinkDataList;
    }

    public void setSinkDataList(List<SinkData> sinkDataList) {
        this.sinkDataList = sinkDataList;
    }

    public boolean isFinishScan() { return this.finishScan; }

    public void setFinishScan(boolean finishScan) { this.finishScan = finishScan; }

    public ProgrammingLanguage getLanguageId() {
        return this.languageId;
    }

    public void setLanguageId(ProgrammingLanguage languageId) {
        this.languageId = languageId;
    }

    public int getExpectedNumResults() { return this.expectedNumResults; }

    public void setExpectedNumResults(int expectedNumResults) { this.expectedNumResults = expectedNumResults; }

    public boolean isFirstRequest() { return this.firstRequest; }

    public void setFirstRequest(boolean firstRequest) { this.firstRequest = firstRequest; }

    @Override
    public String toString() {
        // firstRequest is printed inside single quotes, unlike the other boolean, and the sink
        // list follows on a new line.
        return "RequestData{" +
                "projectId=" + projectId +
                ", scanId=" + scanId +
                ", requestId=" + requestId +
                ", clientIp='" + clientIp + '\'' +
                ", languageId=" + languageId +
                ", requestHash=" + requestHash +
                ", isFinishScan=" + finishScan +
                ", expectedNumResults=" + expectedNumResults +
                ", firstRequest='" + firstRequest + '\'' +
                "\n sinkDataList=" + sinkDataListToString() +
                '}';
    }

    /**
     * Returns an empty string for a null or empty list; otherwise each sink starts on its own line
     * indented two spaces, e.g. two sinks give a newline, two spaces, the first SinkData text,
     * then the same for the second.
     */
    private String sinkDataListToString() {
        String sinkDataListStr = "";
        if (this.sinkDataList != null) {
            for (SinkData sinkData : this.sinkDataList) {
                sinkDataListStr = sinkDataListStr + "\n  " + sinkData.toString();
            }
        }
        return sinkDataListStr;
    }
}
