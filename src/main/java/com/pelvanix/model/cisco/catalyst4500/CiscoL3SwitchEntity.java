package com.pelvanix.model.cisco.catalyst4500;

/**
 * A switch vendor object as the collector sends it (Catalyst and the other L3 switches whose
 * programs share its form): the manager it was read from, the kind of output it holds
 * (entityType, e.g. "Hostname", "EthernetInterface", "Vlan"), its id and the output itself
 * (entityData).
 */
public class CiscoL3SwitchEntity {

    private String entityType;
    private String entityData;
    private String entityId;
    private String managerId;
    private String managerType;

    /** @return the kind of output this object holds, e.g. "Hostname" */
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getManagerType() {
        return managerType;
    }

    public void setManagerType(String managerType) {
        this.managerType = managerType;
    }
}
