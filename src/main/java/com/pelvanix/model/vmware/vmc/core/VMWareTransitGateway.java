/*
 * Holds a transit gateway's stored state: references to its attachments, gateway associations,
 * route tables and SDDC group, and the org id, owner account id and region as text. Fields are
 * read and written directly through getters and setters, with no checks.
 */
package com.pelvanix.model.vmware.vmc.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vm ware transit gateway as the programs store it in the config store.
 */
public class VMWareTransitGateway extends BaseDataEntity {
    /**
     * An attachment also points back to its gateway through its own tgw field; this set and those
     * back references are stored separately, and nothing here keeps them in step.
     */
    private Set<Reference> attachments = new HashSet<>();
    private Set<Reference> gatewayAssociations = new HashSet<>();
    private Set<Reference> routeTables = new HashSet<>();
    /**
     * A single reference, null until set, unlike the three sets above, which start empty.
     */
    private Reference sddcGroup;
    private String orgId;
    private String ownerAccountId;
    private String region;

    public Set<Reference> getAttachments() {
        return attachments;
    }

    public void setAttachments(Set<Reference> attachments) {
        this.attachments = attachments;
    }

    public Set<Reference> getGatewayAssociations() {
        return gatewayAssociations;
    }

    public void setGatewayAssociations(Set<Reference> gatewayAssociations) {
        this.gatewayAssociations = gatewayAssociations;
    }

    public Set<Reference> getRouteTables() {
        return routeTables;
    }

    public void setRouteTables(Set<Reference> routeTables) {
        this.routeTables = routeTables;
    }

    public Reference getSddcGroup() {
        return sddcGroup;
    }

    public void setSddcGroup(Reference sddcGroup) {
        this.sddcGroup = sddcGroup;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public void setOwnerAccountId(String ownerAccountId) {
        this.ownerAccountId = ownerAccountId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
