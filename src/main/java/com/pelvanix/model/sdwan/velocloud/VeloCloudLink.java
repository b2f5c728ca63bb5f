package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudLink extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudLink.config";
    private Reference edge;
    private String internalId;
    private IpAddress ipAddress;
    private String isp;
    private String ispRef;
    private String networkMode;
    private String networkType;
    private String state;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getIspRef() {
        return ispRef;
    }

    public void setIspRef(String ispRef) {
        this.ispRef = ispRef;
    }

    public String getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
