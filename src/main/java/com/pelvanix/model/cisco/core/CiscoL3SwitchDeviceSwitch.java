/*
 * Holds one device switch in the config store, linking it to its device and to an unordered,
 * deduplicated set of its layer-2 switches.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical physical switch object of the config store.
 */
public class CiscoL3SwitchDeviceSwitch extends BaseDataEntity {
    private Reference device;
    private Set<Reference> deviceL2Switches = new HashSet<>();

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
        // Recreates the HashSet when a setter stored null, so adding never fails on a null set.
        if (deviceL2Switches == null) {
            deviceL2Switches = new HashSet<>();
        }
        deviceL2Switches.add(value);
    }
}
