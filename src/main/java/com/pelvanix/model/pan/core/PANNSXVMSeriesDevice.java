package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store: a VM-series firewall
 * deployed as an NSX service VM.
 */
public class PANNSXVMSeriesDevice extends PANDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANNSXVMSeriesDevice.config";

    /** The NSX fabric agent (service VM deployment) whose address is the device's. */
    private Reference fabricAgent;

    public Reference getFabricAgent() {
        return fabricAgent;
    }

    public void setFabricAgent(Reference fabricAgent) {
        this.fabricAgent = fabricAgent;
    }
}
