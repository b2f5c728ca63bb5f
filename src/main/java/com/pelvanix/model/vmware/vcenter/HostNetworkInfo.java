/*
 * Gathers a host's network setup in one object: DNS settings, net stack instances with their route
 * ops, a route table with separate IPv4 and IPv6 lists, physical nics, port groups, proxy and
 * virtual switches, and virtual nics with their specs. Nothing here links these parts; the nic and
 * port group entries in the switches are plain strings, and any matching of them to the port group
 * and nic objects happens outside this class.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host network info object as the collector sends it, read from JSON.
 */
public class HostNetworkInfo {
    /**
     * Null unless set, unlike the list fields, which start empty.
     */
    private HostDnsConfig dnsConfig;
    /**
     * Each list starts empty and its setter stores the given list as is, null included; the getter
     * returns that same list, so a caller that adds to it changes this object.
     */
    private List<HostNetStackInstance> netStackInstance = new ArrayList<>();
    private List<PhysicalNic> pnic = new ArrayList<>();
    private List<HostPortGroup> portgroup = new ArrayList<>();
    private List<HostProxySwitch> proxySwitch = new ArrayList<>();
    private HostIpRouteTableInfo routeTableInfo;
    private List<HostVirtualNic> vnic = new ArrayList<>();
    private List<HostVirtualSwitch> vswitch = new ArrayList<>();

    public HostDnsConfig getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(HostDnsConfig dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public List<HostNetStackInstance> getNetStackInstance() {
        return netStackInstance;
    }

    public void setNetStackInstance(List<HostNetStackInstance> netStackInstance) {
        this.netStackInstance = netStackInstance;
    }

    public List<PhysicalNic> getPnic() {
        return pnic;
    }

    public void setPnic(List<PhysicalNic> pnic) {
        this.pnic = pnic;
    }

    public List<HostPortGroup> getPortgroup() {
        return portgroup;
    }

    public void setPortgroup(List<HostPortGroup> portgroup) {
        this.portgroup = portgroup;
    }

    public List<HostProxySwitch> getProxySwitch() {
        return proxySwitch;
    }

    public void setProxySwitch(List<HostProxySwitch> proxySwitch) {
        this.proxySwitch = proxySwitch;
    }

    public HostIpRouteTableInfo getRouteTableInfo() {
        return routeTableInfo;
    }

    public void setRouteTableInfo(HostIpRouteTableInfo routeTableInfo) {
        this.routeTableInfo = routeTableInfo;
    }

    public List<HostVirtualNic> getVnic() {
        return vnic;
    }

    public void setVnic(List<HostVirtualNic> vnic) {
        this.vnic = vnic;
    }

    public List<HostVirtualSwitch> getVswitch() {
        return vswitch;
    }

    public void setVswitch(List<HostVirtualSwitch> vswitch) {
        this.vswitch = vswitch;
    }
}
