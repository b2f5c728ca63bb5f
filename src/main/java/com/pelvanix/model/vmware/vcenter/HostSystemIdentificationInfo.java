package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host system identification info object as the collector sends it, read from JSON.
 */
public class HostSystemIdentificationInfo {
    private String identifierType;
    private String identifierValue;

    public String getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(String identifierType) {
        this.identifierType = identifierType;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public void setIdentifierValue(String identifierValue) {
        this.identifierValue = identifierValue;
    }
}
