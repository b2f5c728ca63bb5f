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

}
