/*
 * Holds one security group: the network it is scoped to, its member references, and its
 * provisioned state and region, as plain fields with no checks.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudSecurityGroup extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudSecurityGroup.config";
    private Reference cloudNetwork;
    /**
     * A HashSet, so members keep no order and a reference added twice is stored once.
     */
    private Set<Reference> members = new HashSet<>();
    private String provisionedState;
    private String region;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    /**
     * Replaces the member set outright; the getter returns this same set, so changes made through
     * it show up here.
     */
    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
