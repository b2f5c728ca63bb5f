/*
 * A DeviceSwitch that adds, as references, the device it belongs to and the ordered L2 switches on
 * it.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.DeviceSwitch;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The canonical vmware host device switch as the programs store it in the config store.
 */
public class VmwareHostDeviceSwitch extends DeviceSwitch {
    private Reference device;
    /**
     * A LinkedHashSet keeps the L2 switches in insertion order. A set passed to
     * setDeviceL2Switches replaces this one along with its ordering.
     */
    private Set<Reference> deviceL2Switches = new LinkedHashSet<>();

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public void addDeviceL2Switch(Reference value) {
        if (!getDeviceL2Switches().contains(value)) {
            getDeviceL2Switches().add(value);
        }
    }

    /**
     * Removing a reference that is not present leaves the set unchanged.
     */
    public void removeDeviceL2Switch(Reference value) {
        getDeviceL2Switches().remove(value);
    }
}
