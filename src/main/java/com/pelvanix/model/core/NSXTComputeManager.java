/*
 * Holds a compute manager record: its version, type, registration status and connection status,
 * all plain strings with no fixed set of values, plus the reference vcRef.
 */
package com.pelvanix.model.core;

/**
 * Entity: NSXT compute manager.
 */
public class NSXTComputeManager extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTComputeManager.config";
    private String version;
    /**
     * Being plain strings, these are compared as text and stay null until set.
     */
    private String type;
    private String registrationStatus;
    private String connectionStatus;

    /**
     * Null until set; vcRef is the only reference field this class declares.
     */
    private Reference vcRef;

    public Reference getVcRef() {
        return vcRef;
    }

    public void setVcRef(Reference vcRef) {
        this.vcRef = vcRef;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
