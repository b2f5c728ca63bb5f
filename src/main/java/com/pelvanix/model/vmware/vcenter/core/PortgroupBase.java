package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical portgroup base as the programs store it in the config store.
 */
public abstract class PortgroupBase extends BaseDataEntity {
    private List<Reference> deviceL2Switches = new ArrayList<>();
    private String key;
    private PortgroupBackingNetworkType portgroupBackingNetworkType;
    private VlanSource vlanSource;
    private Set<Vlan> vlans = new HashSet<>();
    private Set<Reference> vmknics = new HashSet<>();
    private Set<Reference> vnics = new HashSet<>();

    public List<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(List<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PortgroupBackingNetworkType getPortgroupBackingNetworkType() {
        return portgroupBackingNetworkType;
    }

    public void setPortgroupBackingNetworkType(PortgroupBackingNetworkType portgroupBackingNetworkType) {
        this.portgroupBackingNetworkType = portgroupBackingNetworkType;
    }

    public VlanSource getVlanSource() {
        return vlanSource;
    }

    public void setVlanSource(VlanSource vlanSource) {
        this.vlanSource = vlanSource;
    }

    public Set<Vlan> getVlans() {
        return vlans;
    }

    public void setVlans(Set<Vlan> vlans) {
        this.vlans = vlans;
    }

    public Set<Reference> getVmknics() {
        return vmknics;
    }

    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics;
    }

    public Set<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics;
    }

    public void clearVlans() {
        getVlans().clear();
    }

    public void addVnic(Reference value) {
        getVnics().add(value);
    }

    public void addVmknic(Reference value) {
        getVmknics().add(value);
    }
}
