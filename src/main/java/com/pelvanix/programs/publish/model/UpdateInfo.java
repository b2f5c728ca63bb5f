package com.pelvanix.programs.publish.model;

/**
 * What a publish does to the entity (it is created or updated, or it is deleted), when, and who
 * reports it.
 */
public class UpdateInfo {

    public enum Action {
        POST, DELETE
    }

    private Action action;
    private String reporterUri;
    private long updateTimestamp;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getReporterUri() {
        return reporterUri;
    }

    public void setReporterUri(String reporterUri) {
        this.reporterUri = reporterUri;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
