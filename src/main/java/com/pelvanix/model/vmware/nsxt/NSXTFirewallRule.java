/*
 * Holds one NSX-T firewall rule as a plain bean, and NSXTFirewallConfig collects these in its
 * fwRule list. Beside the rule it keeps its section and who created and last changed it, and when.
 */
package com.pelvanix.model.vmware.nsxt;

/**
 * The NSX-T nsxt firewall rule object as the collector sends it, read from JSON.
 */
public class NSXTFirewallRule {
    /**
     * Both times are boxed Longs, so they read null when absent. Nothing here converts them, so
     * their unit is whatever was read.
     */
    private Long createTime;
    private String createUser;
    private String firewallType;
    /**
     * The rule body is a String, not a parsed object, so reading its fields is left to the caller.
     */
    private String fwRule;
    private Long lastModifiedTime;
    private String lastModifiedUser;
    private String sectionId;
    private String sectionName;
    /**
     * Boxed, so isStateful can return null, and a caller must not unbox it straight into a
     * boolean.
     */
    private Boolean stateful;

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public String getFwRule() {
        return fwRule;
    }

    public void setFwRule(String fwRule) {
        this.fwRule = fwRule;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    public void setLastModifiedUser(String lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public Boolean isStateful() {
        return stateful;
    }

    public void setStateful(Boolean stateful) {
        this.stateful = stateful;
    }
}
