package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;

/**
 * A security group dynamic members update, as part of the model.
 */
public class SecurityGroupDynamicMembersUpdate {
    private String addedIpAddressRanges;
    private String addedTranlatedMembers;
    private String addedipAddresses;
    private String deletedIpAddressRanges;
    private String deletedTranlatedMembers;
    private String deletedipAddresses;
    private Reference securityGroup;

    public String getAddedIpAddressRanges() {
        return addedIpAddressRanges;
    }

    public void setAddedIpAddressRanges(String addedIpAddressRanges) {
        this.addedIpAddressRanges = addedIpAddressRanges;
    }

    public String getAddedTranlatedMembers() {
        return addedTranlatedMembers;
    }

    public void setAddedTranlatedMembers(String addedTranlatedMembers) {
        this.addedTranlatedMembers = addedTranlatedMembers;
    }

    public String getAddedipAddresses() {
        return addedipAddresses;
    }

    public void setAddedipAddresses(String addedipAddresses) {
        this.addedipAddresses = addedipAddresses;
    }

    public String getDeletedIpAddressRanges() {
        return deletedIpAddressRanges;
    }

    public void setDeletedIpAddressRanges(String deletedIpAddressRanges) {
        this.deletedIpAddressRanges = deletedIpAddressRanges;
    }

    public String getDeletedTranlatedMembers() {
        return deletedTranlatedMembers;
    }

    public void setDeletedTranlatedMembers(String deletedTranlatedMembers) {
        this.deletedTranlatedMembers = deletedTranlatedMembers;
    }

    public String getDeletedipAddresses() {
        return deletedipAddresses;
    }

    public void setDeletedipAddresses(String deletedipAddresses) {
        this.deletedipAddresses = deletedipAddresses;
    }

    public Reference getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(Reference securityGroup) {
        this.securityGroup = securityGroup;
    }
}
