package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical vmware host device switch as the programs store it in the config store.
 */
public class VmwareHostDeviceSwitch extends BaseDataEntity {
    private Reference device;
    private List<String> deviceL2Switches = new ArrayList<>();

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public List<String> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(List<String> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public void addDeviceL2Switch(String value) {
        if (!getDeviceL2Switches().contains(value)) {
            getDeviceL2Switches().add(value);
        }
    }
}
