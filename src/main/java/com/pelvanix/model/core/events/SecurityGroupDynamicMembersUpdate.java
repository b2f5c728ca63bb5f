/*
 * Pairs added and deleted sets of translated members, IP ranges and single IPs with the security
 * group they belong to. Each set setter copies its argument into a new insertion-ordered set,
 * while each getter hands out the held set itself. So callers can add to an update through the
 * getters, but later changes to a set they passed in do not reach it.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A security group dynamic members update, as part of the model: what entered and left a
 * security group's translated members, IP ranges and IPs between two times.
 */
public class SecurityGroupDynamicMembersUpdate {
    /**
     * All six sets start empty, and no setter can make one null, so these getters never return
     * null.
     */
    private Set<IpAddressRange> addedIpAddressRanges = new LinkedHashSet<>();
    private Set<Reference> addedTranlatedMembers = new LinkedHashSet<>();
    private Set<IpAddress> addedipAddresses = new LinkedHashSet<>();
    private Set<IpAddressRange> deletedIpAddressRanges = new LinkedHashSet<>();
    private Set<Reference> deletedTranlatedMembers = new LinkedHashSet<>();
    private Set<IpAddress> deletedipAddresses = new LinkedHashSet<>();
    private Reference securityGroup;

    public Set<IpAddressRange> getAddedIpAddressRanges() {
        // Returns the held set, not a copy; adding to it changes this update.
        return addedIpAddressRanges;
    }

    /** Copies the set, so that a view over other sets does not change after the call. */
    public void setAddedIpAddressRanges(Set<IpAddressRange> addedIpAddressRanges) {
        this.addedIpAddressRanges = new LinkedHashSet<>(addedIpAddressRanges);
    }

    public Set<Reference> getAddedTranlatedMembers() {
        return addedTranlatedMembers;
    }

    public void setAddedTranlatedMembers(Set<Reference> addedTranlatedMembers) {
        // A null argument throws NullPointerException from the LinkedHashSet copy constructor and
        // leaves the previous set in place; the same holds for every set setter here.
        this.addedTranlatedMembers = new LinkedHashSet<>(addedTranlatedMembers);
    }

    public Set<IpAddress> getAddedipAddresses() {
        return addedipAddresses;
    }

    public void setAddedipAddresses(Set<IpAddress> addedipAddresses) {
        this.addedipAddresses = new LinkedHashSet<>(addedipAddresses);
    }

    public Set<IpAddressRange> getDeletedIpAddressRanges() {
        return deletedIpAddressRanges;
    }

    public void setDeletedIpAddressRanges(Set<IpAddressRange> deletedIpAddressRanges) {
        this.deletedIpAddressRanges = new LinkedHashSet<>(deletedIpAddressRanges);
    }

    public Set<Reference> getDeletedTranlatedMembers() {
        return deletedTranlatedMembers;
    }

    public void setDeletedTranlatedMembers(Set<Reference> deletedTranlatedMembers) {
        this.deletedTranlatedMembers = new LinkedHashSet<>(deletedTranlatedMembers);
    }

    public Set<IpAddress> getDeletedipAddresses() {
        return deletedipAddresses;
    }

    public void setDeletedipAddresses(Set<IpAddress> deletedipAddresses) {
        this.deletedipAddresses = new LinkedHashSet<>(deletedipAddresses);
    }

    public Reference getSecurityGroup() {
        return securityGroup;
    }

    /**
     * Unlike the set setters, this stores the reference as given and accepts null.
     */
    public void setSecurityGroup(Reference securityGroup) {
        this.securityGroup = securityGroup;
    }
}
