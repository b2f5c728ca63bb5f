package com.pelvanix.model.core;

/**
 * Entity: NSXT pool member.
 */
public class NSXTPoolMember extends com.pelvanix.model.genericlb.core.LBCorePoolMember {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTPoolMember.config";

    private boolean backupMember;
    private int weight;

    public boolean getBackupMember() {
        return backupMember;
    }

    public void setBackupMember(boolean backupMember) {
        this.backupMember = backupMember;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * The status the manager reports for it (from the load balancer's status, set through a
     * reference update of field "status").
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
