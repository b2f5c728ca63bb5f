package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: bgp connection.
 */
public class BgpConnection extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.routing.BgpConnection.config";
    private Reference sourceDevice;

    public Reference getSourceDevice() {
        return sourceDevice;
    }

    public void setSourceDevice(Reference sourceDevice) {
        this.sourceDevice = sourceDevice;
    }
}
