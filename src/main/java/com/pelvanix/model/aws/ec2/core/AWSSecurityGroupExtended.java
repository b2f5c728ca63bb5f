/*
 * Pairs an SDK SecurityGroup with references to the VMs and virtual NICs associated with it, each
 * held in its own set.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.SecurityGroup;
import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSSecurityGroupExtended extends BaseDataEntity {
    /**
     * Both reference sets start empty, so the getters return a non-null set until a setter is
     * passed null. A HashSet keeps no order, and the getter hands out the live set, so adding to
     * it changes this object.
     */
    private Set<AWSReference> associatedVMs = new HashSet<>();
    private Set<AWSReference> associatedVnics = new HashSet<>();
    private SecurityGroup securityGroup;

    public Set<AWSReference> getAssociatedVMs() {
        return associatedVMs;
    }

    public void setAssociatedVMs(Set<AWSReference> associatedVMs) {
        this.associatedVMs = associatedVMs;
    }

    public Set<AWSReference> getAssociatedVnics() {
        return associatedVnics;
    }

    public void setAssociatedVnics(Set<AWSReference> associatedVnics) {
        this.associatedVnics = associatedVnics;
    }

    public SecurityGroup getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(SecurityGroup securityGroup) {
        this.securityGroup = securityGroup;
    }
}
