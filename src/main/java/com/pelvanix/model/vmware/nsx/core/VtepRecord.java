/*
 * Describes one VTEP entry: the VTEP IP and physical address, the host and the vmknic it sits on,
 * the layer-2 management domain it belongs to, a network id and a connection id, plus a string
 * key. createVtepRecordKey builds such a key by joining three parts with colons, but nothing here
 * sets key automatically, so callers must set it themselves.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * The canonical vtep record as the programs store it in the config store.
 */
public class VtepRecord extends BaseDataEntity {
    private Integer connectionId;
    private Reference host;
    /**
     * Stays null until setKey is called; nothing keeps it in step with vtepIp, networkId or host.
     */
    private String key;
    private Reference layer2ManagementDomain;
    private String networkId;
    private IpAddress vtepIp;
    private String vtepPhysicalAddress;
    private Reference vtep;

    public Integer getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Integer connectionId) {
        this.connectionId = connectionId;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Reference getLayer2ManagementDomain() {
        return layer2ManagementDomain;
    }

    public void setLayer2ManagementDomain(Reference layer2ManagementDomain) {
        this.layer2ManagementDomain = layer2ManagementDomain;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public IpAddress getVtepIp() {
        return vtepIp;
    }

    public void setVtepIp(IpAddress vtepIp) {
        this.vtepIp = vtepIp;
    }

    public String getVtepPhysicalAddress() {
        return vtepPhysicalAddress;
    }

    public void setVtepPhysicalAddress(String vtepPhysicalAddress) {
        this.vtepPhysicalAddress = vtepPhysicalAddress;
    }

    /** @return the key of a VTEP record: the VTEP IP, the VXLAN and the host's management IP */
    public static String createVtepRecordKey(String vtepIp, String vxlanId, String hostManagementIp) {
        return vtepIp + ":" + vxlanId + ":" + hostManagementIp;
    }

    /** @return the vmknic that owns the VTEP IP */
    public Reference getVtep() {
        return vtep;
    }

    public void setVtep(Reference vtep) {
        this.vtep = vtep;
    }
}
