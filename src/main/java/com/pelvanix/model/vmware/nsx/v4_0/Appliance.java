package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX appliance object as the collector sends it, read from JSON.
 */
public class Appliance {
    private Integer highAvailabilityIndex;
    private String vmId;

    public Integer getHighAvailabilityIndex() {
        return highAvailabilityIndex;
    }

    public void setHighAvailabilityIndex(Integer highAvailabilityIndex) {
        this.highAvailabilityIndex = highAvailabilityIndex;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }
}
