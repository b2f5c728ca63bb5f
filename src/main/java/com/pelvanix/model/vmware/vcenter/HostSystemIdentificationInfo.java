package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host system identification info object as the collector sends it, read from JSON.
 */
public class HostSystemIdentificationInfo {
    private ElementDescription identifierType;
    private String identifierValue;

    public ElementDescription getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(ElementDescription identifierType) {
        this.identifierType = identifierType;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public void setIdentifierValue(String identifierValue) {
        this.identifierValue = identifierValue;
    }
}
