package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical nsxt transport node runtime as the programs store it in the config store.
 */
public class NSXTTransportNodeRuntime extends BaseDataEntity {
    private List<NSXTNeighborStatus> neighborStatus = new ArrayList<>();

    public List<NSXTNeighborStatus> getNeighborStatus() {
        return neighborStatus;
    }

    public void setNeighborStatus(List<NSXTNeighborStatus> neighborStatus) {
        this.neighborStatus = neighborStatus;
    }
}
