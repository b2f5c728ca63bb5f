package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter datastore summary object as the collector sends it, read from JSON.
 */
public class DatastoreSummary {
    private boolean accessible;
    private String type;
    private String url;

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
