/*
 * Links a device reference to the set of layer-2 switch references on it, filled one at a time
 * through addDeviceL2Switch.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: device switch.
 */
public class DeviceSwitch extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.DeviceSwitch.config";

    private Reference device;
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
        // Adds through the getter, so after setDeviceL2Switches the caller's set receives the
        // reference; a repeated reference is kept once.
        getDeviceL2Switches().add(value);
    }
}
