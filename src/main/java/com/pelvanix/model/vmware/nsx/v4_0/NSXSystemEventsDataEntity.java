package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX nsx system events data entity object as the collector sends it, read from JSON.
 */
public class NSXSystemEventsDataEntity extends NSXEntity<Object> {
    private Integer batchEventCode;
    private SystemEvents entityData;

    public Integer getBatchEventCode() {
        return batchEventCode;
    }

    public void setBatchEventCode(Integer batchEventCode) {
        this.batchEventCode = batchEventCode;
    }

    public SystemEvents getEntityData() {
        return entityData;
    }

    public void setEntityData(SystemEvents entityData) {
        this.entityData = entityData;
    }

    /**
     * The NSX system events object as the collector sends it, read from JSON.
     */
    public static class SystemEvents {
        private List<SystemEvent> systemEvent = new ArrayList<>();

        public List<SystemEvent> getSystemEvent() {
            return systemEvent;
        }

        public void setSystemEvent(List<SystemEvent> systemEvent) {
            this.systemEvent = systemEvent;
        }
    }
}
