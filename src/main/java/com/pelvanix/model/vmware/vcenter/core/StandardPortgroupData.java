package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandardPortgroupData extends BaseDataEntity {
    private Set<Reference> deviceL2Switches = new HashSet<>();
    private Reference hostVirtualSwitch;
    private String key;
    private String networkLabel;
    private PortgroupBackingNetworkType portgroupBackingNetworkType;
    private String vlanSource;
    private List<Vlan> vlans = new ArrayList<>();
    private HashSet<Reference> vmknics;
    private HashSet<Reference> vnics;

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public Reference getHostVirtualSwitch() {
        return hostVirtualSwitch;
    }

    public void setHostVirtualSwitch(Reference hostVirtualSwitch) {
        this.hostVirtualSwitch = hostVirtualSwitch;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNetworkLabel() {
        return networkLabel;
    }

    public void setNetworkLabel(String networkLabel) {
        this.networkLabel = networkLabel;
    }

    public PortgroupBackingNetworkType getPortgroupBackingNetworkType() {
        return portgroupBackingNetworkType;
    }

    public void setPortgroupBackingNetworkType(PortgroupBackingNetworkType portgroupBackingNetworkType) {
        this.portgroupBackingNetworkType = portgroupBackingNetworkType;
    }

    public String getVlanSource() {
        return vlanSource;
    }

    public void setVlanSource(String vlanSource) {
        this.vlanSource = vlanSource;
    }

    public List<Vlan> getVlans() {
        return vlans;
    }

    public void setVlans(List<Vlan> vlans) {
        this.vlans = vlans;
    }

    public HashSet<Reference> getVmknics() {
        return vmknics;
    }

    public void setVmknics(HashSet<Reference> vmknics) {
        this.vmknics = vmknics;
    }

    public HashSet<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(HashSet<Reference> vnics) {
        this.vnics = vnics;
    }

    public void clearVlans() {
        vlans.clear();
    }
}
