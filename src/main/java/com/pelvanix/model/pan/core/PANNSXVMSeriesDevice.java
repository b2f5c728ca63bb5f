package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.Reference;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store: a VM-series firewall
 * deployed through NSX, with the NSX fabric agent it runs as.
 */
public class PANNSXVMSeriesDevice extends PANDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANNSXVMSeriesDevice.config";
    private Reference fabricAgent;

    public Reference getFabricAgent() {
        return fabricAgent;
    }

    public void setFabricAgent(Reference fabricAgent) {
        this.fabricAgent = fabricAgent;
    }
}
