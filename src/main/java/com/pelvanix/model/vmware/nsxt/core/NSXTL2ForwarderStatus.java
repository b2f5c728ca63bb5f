package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical nsxtl2 forwarder status as the programs store it in the config store.
 */
public class NSXTL2ForwarderStatus extends BaseDataEntity {
    private String status;
    private Reference transportNode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Reference getTransportNode() {
        return transportNode;
    }

    public void setTransportNode(Reference transportNode) {
        this.transportNode = transportNode;
    }
}
