package com.pelvanix.model.core;

/**
 * A host health status, as part of the model.
 */
public class HostHealthStatus {
    private String status;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
