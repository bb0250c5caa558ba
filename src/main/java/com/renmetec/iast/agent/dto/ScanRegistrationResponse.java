/*
 * Pairs a project id with a scan id as boxed Long values that the getters return unchanged.
 */
package com.renmetec.iast.agent.dto;

public class ScanRegistrationResponse {

    private Long projectId;
    private Long scanId;

    /**
     * Leaves both ids null.
     */
    public ScanRegistrationResponse(){

    }

    public ScanRegistrationResponse(Long projectId, Long scanId) {
        this.projectId = projectId;
        this.scanId = scanId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Long getScanId(){
        return scanId;
    }
}
