/*
 * Describes a group of NSX managers: which managers belong to it, which role each one holds, the
 * primary manager, and references to the universal objects shared across the group. Most
 * collections are HashSets that drop duplicates by equality. The IP sets and security groups are
 * ArrayLists instead, and their add methods check contains first, so they keep insertion order
 * without repeats. getManagersByRole reads managerRoleInfos to pick out the managers that hold one
 * role.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.ManagerRoleInfo;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical nsx manager group info as the programs store it in the config store.
 */
public class NSXManagerGroupInfo extends BaseDataEntity {
    /**
     * Role-and-manager pairs that getManagersByRole filters; an entry may carry a null manager,
     * which that method skips.
     */
    private Set<ManagerRoleInfo> managerRoleInfos = new HashSet<>();
    private Set<Reference> managers = new HashSet<>();
    private Reference primaryNSX;
    private String universalFirewallRuleSet;
    /**
     * A List rather than a Set, so the order of addition is kept; addUniversalIPSet prevents
     * repeats, but setUniversalIPSets installs whatever list it is given, repeats included.
     */
    private List<Reference> universalIPSets = new ArrayList<>();
    private Set<Reference> universalLDRs = new HashSet<>();
    private List<Reference> universalSGs = new ArrayList<>();
    private Set<SegmentRange> universalSegmentRanges = new HashSet<>();
    private Set<Reference> universalServiceGroups = new HashSet<>();
    private Set<Reference> universalServices = new HashSet<>();
    private Set<Reference> universalTransportZones = new HashSet<>();
    private Set<Reference> universalVxlansL2MgmtDomains = new HashSet<>();

    public Set<ManagerRoleInfo> getManagerRoleInfos() {
        return managerRoleInfos;
    }

    public void setManagerRoleInfos(Set<ManagerRoleInfo> managerRoleInfos) {
        this.managerRoleInfos = managerRoleInfos;
    }

    public Set<Reference> getManagers() {
        return managers;
    }

    public void setManagers(Set<Reference> managers) {
        this.managers = managers;
    }

    public Reference getPrimaryNSX() {
        return primaryNSX;
    }

    public void setPrimaryNSX(Reference primaryNSX) {
        this.primaryNSX = primaryNSX;
    }

    public String getUniversalFirewallRuleSet() {
        return universalFirewallRuleSet;
    }

    public void setUniversalFirewallRuleSet(String universalFirewallRuleSet) {
        this.universalFirewallRuleSet = universalFirewallRuleSet;
    }

    public List<Reference> getUniversalIPSets() {
        return universalIPSets;
    }

    public void setUniversalIPSets(List<Reference> universalIPSets) {
        this.universalIPSets = universalIPSets;
    }

    public Set<Reference> getUniversalLDRs() {
        return universalLDRs;
    }

    public void setUniversalLDRs(Set<Reference> universalLDRs) {
        this.universalLDRs = universalLDRs;
    }

    public List<Reference> getUniversalSGs() {
        return universalSGs;
    }

    public void setUniversalSGs(List<Reference> universalSGs) {
        this.universalSGs = universalSGs;
    }

    public Set<SegmentRange> getUniversalSegmentRanges() {
        return universalSegmentRanges;
    }

    public void setUniversalSegmentRanges(Set<SegmentRange> universalSegmentRanges) {
        this.universalSegmentRanges = universalSegmentRanges;
    }

    public Set<Reference> getUniversalServiceGroups() {
        return universalServiceGroups;
    }

    public void setUniversalServiceGroups(Set<Reference> universalServiceGroups) {
        this.universalServiceGroups = universalServiceGroups;
    }

    public Set<Reference> getUniversalServices() {
        return universalServices;
    }

    public void setUniversalServices(Set<Reference> universalServices) {
        this.universalServices = universalServices;
    }

    public Set<Reference> getUniversalTransportZones() {
        return universalTransportZones;
    }

    public void setUniversalTransportZones(Set<Reference> universalTransportZones) {
        this.universalTransportZones = universalTransportZones;
    }

    public Set<Reference> getUniversalVxlansL2MgmtDomains() {
        return universalVxlansL2MgmtDomains;
    }

    public void setUniversalVxlansL2MgmtDomains(Set<Reference> universalVxlansL2MgmtDomains) {
        this.universalVxlansL2MgmtDomains = universalVxlansL2MgmtDomains;
    }

    public void addUniversalLDR(Reference value) {
        getUniversalLDRs().add(value);
    }

    /**
     * The contains check costs a linear scan per add and keeps the list free of equal entries;
     * adding the same reference twice leaves one copy, in its first position.
     */
    public void addUniversalSG(Reference value) {
        if (!getUniversalSGs().contains(value)) {
            getUniversalSGs().add(value);
        }
    }

    public void addUniversalIPSet(Reference value) {
        if (!getUniversalIPSets().contains(value)) {
            getUniversalIPSets().add(value);
        }
    }

    public void addUniversalTransportZone(Reference value) {
        getUniversalTransportZones().add(value);
    }

    public void addUniversalVxlansL2MgmtDomain(Reference value) {
        getUniversalVxlansL2MgmtDomains().add(value);
    }

    public void addUniversalServiceGroup(Reference value) {
        getUniversalServiceGroups().add(value);
    }

    public void addUniversalService(Reference value) {
        getUniversalServices().add(value);
    }

    /** @return the managers of the group that hold the given role */
    public Set<Reference> getManagersByRole(ManagerRoleType role) {
        // A new set on each call, so callers can change the result without touching the group's
        // own data.
        Set<Reference> result = new HashSet<>();
        for (ManagerRoleInfo info : getManagerRoleInfos()) {
            // Roles are compared by reference, and a null role argument matches entries whose role
            // is null. For example, entries (STANDALONE, A), (STANDALONE, null) and (another role,
            // B) give {A} when asked for STANDALONE.
            if (role == info.getRole() && info.getManager() != null) {
                result.add(info.getManager());
            }
        }
        return result;
    }
}
