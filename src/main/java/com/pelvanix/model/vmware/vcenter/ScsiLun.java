/*
 * Holds a SCSI LUN's type, model, vendor, queue depth and operational states as plain properties
 * with no logic.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter scsi lun object as the collector sends it, read from JSON.
 */
public class ScsiLun {
    private String lunType;
    private String model;
    /**
     * Holds any number of state strings in the order set; it starts empty, so the getter gives
     * null only after setOperationalState(null).
     */
    private List<String> operationalState = new ArrayList<>();
    /**
     * Kept as a String, not a number, so callers parse it before comparing depths.
     */
    private String queueDepth;
    private String vendor;

    public String getLunType() {
        return lunType;
    }

    public void setLunType(String lunType) {
        this.lunType = lunType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<String> getOperationalState() {
        return operationalState;
    }

    public void setOperationalState(List<String> operationalState) {
        this.operationalState = operationalState;
    }

    public String getQueueDepth() {
        return queueDepth;
    }

    public void setQueueDepth(String queueDepth) {
        this.queueDepth = queueDepth;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
