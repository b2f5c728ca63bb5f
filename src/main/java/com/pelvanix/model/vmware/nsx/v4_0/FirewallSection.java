/*
 * Groups firewall rules under one section id, along with a managedBy list like the one each
 * FirewallRule carries. Both lists start empty and are returned live, so adding to getRule()
 * changes this section.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical firewall section as the programs store it in the config store.
 */
public class FirewallSection extends BaseDataEntity {
    private String id;
    private List<String> managedBy = new ArrayList<>();
    private List<FirewallRule> rule = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(List<String> managedBy) {
        this.managedBy = managedBy;
    }

    public List<FirewallRule> getRule() {
        return rule;
    }

    public void setRule(List<FirewallRule> rule) {
        this.rule = rule;
    }
}
