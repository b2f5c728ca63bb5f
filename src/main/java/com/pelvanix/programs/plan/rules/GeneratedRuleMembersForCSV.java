/*
 * Plain mutable holder for one row of group-member output: a group name plus VM names, virtual IPs
 * and physical IPs, each kept as a single String. The fields are public, so they can be read or
 * set directly as well as through the accessors.
 */
package com.pelvanix.programs.plan.rules;

public class GeneratedRuleMembersForCSV {
    public String groupName;
    public String vmNames;
    public String virtualIps;
    public String physicalIps;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getVirtualIps() {
        return virtualIps;
    }

    public void setVirtualIps(String virtualIps) {
        this.virtualIps = virtualIps;
    }

    public String getPhysicalIps() {
        return physicalIps;
    }

    public void setPhysicalIps(String physicalIps) {
        this.physicalIps = physicalIps;
    }

    public String getVmNames() {
        return vmNames;
    }

    public void setVmNames(String vmNames) {
        this.vmNames = vmNames;
    }
}
