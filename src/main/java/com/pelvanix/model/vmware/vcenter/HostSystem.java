package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class HostSystem extends ManagedEntity {
    private List<HostVirtualSwitch> config = new ArrayList<>();
    private List<ManagedObjectReference> network = new ArrayList<>();

    public List<HostVirtualSwitch> getConfig() {
        return config;
    }

    public void setConfig(List<HostVirtualSwitch> config) {
        this.config = config;
    }

    public List<ManagedObjectReference> getNetwork() {
        return network;
    }

    public void setNetwork(List<ManagedObjectReference> network) {
        this.network = network;
    }
}
