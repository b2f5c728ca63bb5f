package com.pelvanix.model.firewall.core;

import java.util.List;
import java.util.ArrayList;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallAddressData extends BaseGenericFirewallData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallAddressData.config";
    private String creator;
    private String ipsRawValue;
    private List<IPNumericRange> numericRanges = new ArrayList<>();
    private String type;
    private String vendor;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        setAssociations(new java.util.LinkedHashMap<>());
        creator = null;
        ipsRawValue = null;
        numericRanges = null;
        type = null;
        vendor = null;
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;
}
