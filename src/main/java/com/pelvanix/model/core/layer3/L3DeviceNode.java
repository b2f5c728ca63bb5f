/*
 * A layer-3 graph node, keyed through the inherited L3Node key, that points to one device by
 * reference.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.Reference;

/**
 * Entity: L3 device node.
 */
public class L3DeviceNode extends L3Node {
    private Reference device;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }
}
