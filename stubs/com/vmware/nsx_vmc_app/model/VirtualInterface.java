// Stand-in for com.vmware.nsx_vmc_app.model.VirtualInterface, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx_vmc_app.model;

import com.vmware.vapi.bindings.StaticStructure;

public class VirtualInterface implements StaticStructure {

    private String id;
    private String name;
    private Long mtu;
    private String directConnectId;
    private String state;
    private String remoteAsn;
    private String remoteIp;
    private String localIp;
    private String bgpStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMtu() {
        return mtu;
    }

    public void setMtu(Long mtu) {
        this.mtu = mtu;
    }

    public String getDirectConnectId() {
        return directConnectId;
    }

    public void setDirectConnectId(String directConnectId) {
        this.directConnectId = directConnectId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRemoteAsn() {
        return remoteAsn;
    }

    public void setRemoteAsn(String remoteAsn) {
        this.remoteAsn = remoteAsn;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getBgpStatus() {
        return bgpStatus;
    }

    public void setBgpStatus(String bgpStatus) {
        this.bgpStatus = bgpStatus;
    }
}
