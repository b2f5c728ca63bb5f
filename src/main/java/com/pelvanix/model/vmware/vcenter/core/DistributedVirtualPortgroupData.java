/*
 * Holds a distributed portgroup's stored state on top of PortgroupBase. This covers its switch
 * reference and vendor id, IPFIX state, logical switch name and uuid, virtualwire moref, VXLAN id
 * and source, and trunk, uplink and promiscuous flags. The add and remove helpers edit collections
 * that PortgroupBase hands out through its getters.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.Reference;

/**
 * The canonical distributed virtual portgroup data as the programs store it in the config store.
 */
public class DistributedVirtualPortgroupData extends PortgroupBase {

    /**
     * A fixed literal, not built from the class name the way BaseVcEntity builds inventory entity
     * types. Renaming or moving this class therefore leaves the stored entity type as it is.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.DistributedVirtualPortgroupData.config";
    private Reference distributedVirtualSwitch;
    private String dvsVendorId;
    private IpfixState ipfixState;
    private String logicalSwitchName;
    private String logicalSwitchUuid;
    /**
     * promiscuousMode, trunkVlan and uplink are primitives that start false, so an unset flag and
     * an explicit false look the same.
     */
    private boolean promiscuousMode;
    private boolean trunkVlan;
    private boolean uplink;
    private String virtualwireMoref;
    /**
     * An int that starts at 0, so a portgroup with no VXLAN id set reports 0, not null, and cannot
     * be told apart from an id of 0.
     */
    private int vxLanId;
    /**
     * Null until set; NSX and VCENTER are its only values.
     */
    private VxlanSource vxlanSource;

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

    public int getVxLanId() {
        return vxLanId;
    }

    public void setVxLanId(int vxLanId) {
        this.vxLanId = vxLanId;
    }

    public VxlanSource getVxlanSource() {
        return vxlanSource;
    }

    public void setVxlanSource(VxlanSource vxlanSource) {
        this.vxlanSource = vxlanSource;
    }

    public void addDeviceL2Switch(Reference value) {
        // Adds to the collection getDeviceL2Switches returns, so whether a repeated value is kept
        // depends on that collection's type.
        getDeviceL2Switches().add(value);
    }

    public boolean removeVmknic(Reference value) {
        // Per Collection.remove, returns true only when the vmknic collection held the value and
        // removed it. removeVnic does the same on the vnic collection.
        return getVmknics().remove(value);
    }

    public boolean removeVnic(Reference value) {
        return getVnics().remove(value);
    }

    /**
     * The vxlan source values the programs name.
     */
    public static enum VxlanSource {
        NSX,
        VCENTER;
    }
}
