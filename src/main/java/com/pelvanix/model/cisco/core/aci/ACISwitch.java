package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

public class ACISwitch extends BaseDataEntity {
    private Set<DeviceNeighborInfo> neighbors = new HashSet<>();
    private Reference routerDevice;
    private Set<Reference> switchPorts = new HashSet<>();

    public Set<DeviceNeighborInfo> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<DeviceNeighborInfo> neighbors) {
        this.neighbors = neighbors;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }
}
