package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANAddressData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANAddressData.config";
    private String description;
    private Reference deviceGroup;
    private String fqdn;
    private String ipsRawValue;
    private java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> numericRanges = new java.util.LinkedHashSet<>();
    private boolean shared;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getIpsRawValue() {
        return ipsRawValue;
    }

    public void setIpsRawValue(String ipsRawValue) {
        this.ipsRawValue = ipsRawValue;
    }

    public java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(java.util.Set<com.pelvanix.model.denormalized.IPNumericRange> numericRanges) {
        this.numericRanges = numericRanges;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
