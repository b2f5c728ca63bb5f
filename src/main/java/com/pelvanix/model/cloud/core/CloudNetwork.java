package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

public class CloudNetwork extends BaseDataEntity {
    private List<IpAddress> addressSpaces = new ArrayList<>();
    private String flowContext;
    private String host;
    private List<Reference> peerCloudNetworks = new ArrayList<>();
    private Reference vrf;

    public List<IpAddress> getAddressSpaces() {
        return addressSpaces;
    }

    public void setAddressSpaces(List<IpAddress> addressSpaces) {
        this.addressSpaces = addressSpaces;
    }

    public String getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(String flowContext) {
        this.flowContext = flowContext;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<Reference> getPeerCloudNetworks() {
        return peerCloudNetworks;
    }

    public void setPeerCloudNetworks(List<Reference> peerCloudNetworks) {
        this.peerCloudNetworks = peerCloudNetworks;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }
}
