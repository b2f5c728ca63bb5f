/*
 * Canonical address entry holding a description, an fqdn, the raw ip text, numeric ranges, a
 * device group reference and a shared flag. All are plain mutable fields with no checks between
 * them, so nothing here keeps the raw text and the ranges in agreement.
 */
package com.pelvanix.model.pan.core;

import java.util.List;
import java.util.ArrayList;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANAddressData extends BaseDataEntity {

    /**
     * Fixed type string that is not derived from the class, so moving or renaming the class leaves
     * it unchanged.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANAddressData.config";
    private String description;
    private Reference deviceGroup;
    private String fqdn;
    private String ipsRawValue;
    /**
     * Starts empty rather than null, and the getter returns the live list.
     */
    private List<IPNumericRange> numericRanges = new ArrayList<>();
    /**
     * Primitive, so it defaults to false and can never be null.
     */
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

    public List<IPNumericRange> getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(List<IPNumericRange> numericRanges) {
        this.numericRanges = numericRanges;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
