/*
 * A read-only event filled in from JSON; every field is an object type, so any field missing from
 * the JSON stays null.
 */
package com.renmetec.iast.agent.dto;

import com.renmetec.iast.common.model.dto.LogsExportProjectHash;

import java.util.List;

/**
 * An event the manager pushes over the websocket, read from JSON. allProjects is set only for
 * EXPORT_LOGS events that name several projects.
 */
public class WebsocketEvent {

    /**
     * What the manager asks of the agent.
     */
    public enum Status {
        STOPPING,
        DELETED,
        EXPORT_LOGS
    }

    private Long id;
    private Project project;
    private Long scanId;
    /**
     * Null when the JSON has no status.
     */
    private Status status;
    private List<LogsExportProjectHash> allProjects;

    public Long getId() {
        return id;
    }

    public Project getProject() {
        return project;
    }

    public Long getScanId() {
        return scanId;
    }

    public Status getStatus() {
        return status;
    }

    public List<LogsExportProjectHash> getAllProjects() {
        return allProjects;
    }

    /**
     * project and each element of allProjects print through their own toString.
     */
    @Override
    public String toString() {
        return "WebsocketEvent{" +
                "id=" + id +
                ", status=" + status +
                ", scanId=" + scanId +
                ", project=" + project +
                ", allProjects=" + allProjects +
                '}';
    }
}
