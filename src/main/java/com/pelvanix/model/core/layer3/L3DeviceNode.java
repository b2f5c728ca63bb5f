package com.pelvanix.model.core.layer3;

/**
 * Entity: l3 device node.
 */
public class L3DeviceNode extends L3Node {
    private String device;


    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
