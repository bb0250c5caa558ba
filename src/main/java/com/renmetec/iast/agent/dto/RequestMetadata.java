/*
 * Holds the project, scan, request and sink ids plus the client IP for one request, set only in
 * the constructor and read through getters; QueueRequestMetaData extends it.
 */
package com.renmetec.iast.agent.dto;

public class RequestMetadata {

    private long projectId;
    private long scanId;
    private long requestId;
    private int sinkId;
    private String clientIp;

    /**
     * No checks: any values, including a null client IP, are stored as given.
     */
    public RequestMetadata(long projectId, long scanId, long requestId, int sinkId, String clientIp) {
        this.projectId = projectId;
        this.scanId = scanId;
        this.requestId = requestId;
        this.sinkId = sinkId;
        this.clientIp = clientIp;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getScanId() {
        return scanId;
    }

    public long getRequestId() {
        return requestId;
    }

    public int getSinkId() {
        return sinkId;
    }

    public String getClientIp() {
        return clientIp;
    }

    @Override
    public String toString() {
        // QueueRequestMetaData puts this text before its own, so a format change shows in both.
        return "RequestMetadata{" +
                "projectId=" + projectId +
                ", scanId=" + scanId +
                ", requestId=" + requestId +
                ", sinkId=" + sinkId +
                ", clientIp='" + clientIp + '\'' +
                '}';
    }
}
