package com.pelvanix.model.vmware.vcenter;

public class HostVirtualNicSpec {
    private Integer distributedVirtualPort;
    private String ip;
    private String mac;
    private Integer mtu;

    public Integer getDistributedVirtualPort() {
        return distributedVirtualPort;
    }

    public void setDistributedVirtualPort(Integer distributedVirtualPort) {
        this.distributedVirtualPort = distributedVirtualPort;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }
}
