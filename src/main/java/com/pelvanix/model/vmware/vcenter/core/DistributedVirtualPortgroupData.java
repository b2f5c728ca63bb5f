package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DistributedVirtualPortgroupData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.DistributedVirtualPortgroupData.config";
    private Set<Reference> deviceL2Switches = new HashSet<>();
    private Reference distributedVirtualSwitch;
    private String dvsVendorId;
    private IpfixState ipfixState;
    private boolean key;
    private String logicalSwitchName;
    private String logicalSwitchUuid;
    private PortgroupBackingNetworkType portgroupBackingNetworkType;
    private boolean promiscuousMode;
    private boolean trunkVlan;
    private boolean uplink;
    private String virtualwireMoref;
    private String vlanSource;
    private List<String> vlans = new ArrayList<>();
    private Set<Reference> vmknics = new HashSet<>();
    private Set<Reference> vnics = new HashSet<>();
    private Integer vxLanId;
    private String vxlanSource;

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public Reference getDistributedVirtualSwitch() {
        return distributedVirtualSwitch;
    }

    public void setDistributedVirtualSwitch(Reference distributedVirtualSwitch) {
        this.distributedVirtualSwitch = distributedVirtualSwitch;
    }

    public String getDvsVendorId() {
        return dvsVendorId;
    }

    public void setDvsVendorId(String dvsVendorId) {
        this.dvsVendorId = dvsVendorId;
    }

    public IpfixState getIpfixState() {
        return ipfixState;
    }

    public void setIpfixState(IpfixState ipfixState) {
        this.ipfixState = ipfixState;
    }

    public boolean getKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public String getLogicalSwitchName() {
        return logicalSwitchName;
    }

    public void setLogicalSwitchName(String logicalSwitchName) {
        this.logicalSwitchName = logicalSwitchName;
    }

    public String getLogicalSwitchUuid() {
        return logicalSwitchUuid;
    }

    public void setLogicalSwitchUuid(String logicalSwitchUuid) {
        this.logicalSwitchUuid = logicalSwitchUuid;
    }

    public PortgroupBackingNetworkType getPortgroupBackingNetworkType() {
        return portgroupBackingNetworkType;
    }

    public void setPortgroupBackingNetworkType(PortgroupBackingNetworkType portgroupBackingNetworkType) {
        this.portgroupBackingNetworkType = portgroupBackingNetworkType;
    }

    public boolean isPromiscuousMode() {
        return promiscuousMode;
    }

    public void setPromiscuousMode(boolean promiscuousMode) {
        this.promiscuousMode = promiscuousMode;
    }

    public boolean isTrunkVlan() {
        return trunkVlan;
    }

    public void setTrunkVlan(boolean trunkVlan) {
        this.trunkVlan = trunkVlan;
    }

    public boolean isUplink() {
        return uplink;
    }

    public void setUplink(boolean uplink) {
        this.uplink = uplink;
    }

    public String getVirtualwireMoref() {
        return virtualwireMoref;
    }

    public void setVirtualwireMoref(String virtualwireMoref) {
        this.virtualwireMoref = virtualwireMoref;
    }

    public String getVlanSource() {
        return vlanSource;
    }

    public void setVlanSource(String vlanSource) {
        this.vlanSource = vlanSource;
    }

    public List<String> getVlans() {
        return vlans;
    }

    public void setVlans(List<String> vlans) {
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

    public Integer getVxLanId() {
        return vxLanId;
    }

    public void setVxLanId(Integer vxLanId) {
        this.vxLanId = vxLanId;
    }

    public String getVxlanSource() {
        return vxlanSource;
    }

    public void setVxlanSource(String vxlanSource) {
        this.vxlanSource = vxlanSource;
    }

    public void addDeviceL2Switch(Reference value) {
        deviceL2Switches.add(value);
    }

    public void addVmknic(Reference value) {
        vmknics.add(value);
    }

    public void addVnic(Reference value) {
        vnics.add(value);
    }

    public boolean removeVmknic(Reference value) {
        return vmknics.remove(value);
    }

    public boolean removeVnic(Reference value) {
        return vnics.remove(value);
    }

    public void clearVlans() {
        vlans.clear();
    }

    public static enum VxlanSource {
        NSX,
        VCENTER;
    }
}
