package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallSectionData extends BaseGenericFirewallData {
    private Set<GenericRuleAppliedToData> appliedTo = new HashSet<>();
    private String creator;
    private String type;
    private String vendor;

    public Set<GenericRuleAppliedToData> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<GenericRuleAppliedToData> appliedTo) {
        this.appliedTo = appliedTo;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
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
}
