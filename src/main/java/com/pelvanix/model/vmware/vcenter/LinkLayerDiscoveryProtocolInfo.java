package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter link layer discovery protocol info object as the collector sends it, read from JSON.
 */
public class LinkLayerDiscoveryProtocolInfo {
    private List<KeyAnyValue> parameter = new ArrayList<>();
    private String portId;

    public List<KeyAnyValue> getParameter() {
        return parameter;
    }

    public void setParameter(List<KeyAnyValue> parameter) {
        this.parameter = parameter;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }
}
