package com.pelvanix.model.vmware.nsx.v4_0;

public class LogicalSwitchEntity extends NSXEntity<LogicalSwitch> {
    private LogicalSwitch entity;

    public LogicalSwitch getEntity() {
        return entity;
    }

    public void setEntity(LogicalSwitch entity) {
        this.entity = entity;
    }
}
