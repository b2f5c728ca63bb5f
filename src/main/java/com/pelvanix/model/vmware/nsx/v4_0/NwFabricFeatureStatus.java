/*
 * Holds the state of one fabric feature on a resource: its id and version, whether it is installed
 * and enabled, a status, an error status and a message, all as text.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nw fabric feature status object as the collector sends it, read from JSON.
 */
public class NwFabricFeatureStatus {
    /**
     * Text, not boolean, like installed: a reader must compare strings, and null stands for a
     * value that was never set, distinct from any text.
     */
    private String enabled;
    private String errorStatus;
    private String featureId;
    private String featureVersion;
    private String installed;
    private String message;
    /**
     * status and errorStatus are separate fields; nothing here derives one from the other or from
     * message.
     */
    private String status;

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
    }

    public String getInstalled() {
        return installed;
    }

    public void setInstalled(String installed) {
        this.installed = installed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
