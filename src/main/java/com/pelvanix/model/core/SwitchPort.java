/*
 * Holds a switch port's data on top of SwitchPortBase: its device and device switch, VLAN settings
 * (access, native, trunk-allowed, tagging mode), status and speed, learnt addresses, and
 * references to bundled, router, sub and underlay interfaces. Every collection starts as an empty
 * LinkedHashSet, so it keeps insertion order and drops repeats. Getters return the live set and
 * setters store the caller's set, so no copy separates holders. The add and remove helpers all go
 * through the getters. No code here ties one field to another, so related fields such as connected
 * and connectedDevices, or uplink and vdsUplinkName, must be kept in step by callers.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: switch port.
 */
public class SwitchPort extends SwitchPortBase {
    /**
     * Hides SwitchPortBase.ENTITY_TYPE rather than overriding it: a static field is picked by the
     * type named, so SwitchPortBase.ENTITY_TYPE still gives the base value.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SwitchPort.config";
    private String virtualWire;
    private Reference numberedInterface;
    private String esiMode;
    private String esi;

    /**
     * The access, native and trunk-allowed VLANs are kept apart from the vlans set inherited from
     * SwitchPortBase; nothing here fills one from another.
     */
    private Vlan accessVlan;
    /**
     * Held apart from operationalStatus; neither is derived from the other here.
     */
    private AdministrativeStatus administrativeStatus;
    /**
     * Plain references, null until set, as is switchPortBase; nothing here checks what kind of
     * entity they point to.
     */
    private Reference bundledSwitchPortReference;
    /**
     * A primitive flag defaulting to false and set apart from connectedDevices, so an empty device
     * set does not clear it.
     */
    private boolean connected;
    private Set<Reference> connectedDevices = new LinkedHashSet<>();
    private ISwitchPort.ConnectionType connectionType;
    private Reference device;
    /** The device switch the port belongs to. */
    private Reference deviceSwitch;
    /**
     * Holds many references, unlike the single deviceSwitch; the two are set independently.
     */
    private Set<Reference> deviceL2Switches = new LinkedHashSet<>();
    private DuplexType duplex;
    /**
     * A primitive long starting at 0; ifSpeedStatus is stored on its own and is not derived from
     * this value.
     */
    private long ifSpeed;
    private IfSpeedStatus ifSpeedStatus;
    /**
     * Stored on its own; setting it clears neither accessVlan nor trunkAllowedVlans.
     */
    private SwitchPortMode mode;
    private String learntIPs;
    private String learntMacs;
    private Vlan nativeVlan;
    private NativeVlanTaggingModes nativeVlanTagging;
    private OperationalStatus operationalStatus;
    private String physicalAddress;
    private String portKey;
    /**
     * routerInterfaces and subInterfaces each have an add helper but no remove helper, so callers
     * remove through the getters.
     */
    private Set<Reference> routerInterfaces = new LinkedHashSet<>();
    private Set<Reference> subInterfaces = new LinkedHashSet<>();
    private Reference switchPortBase;
    private Reference underlayVmknic;
    /**
     * Defaults to false; setting vdsUplinkName does not change it.
     */
    private boolean uplink;
    private Set<Vlan> trunkAllowedVlans = new LinkedHashSet<>();
    private ISwitchPort.UsageType usageType;
    private String vdsUplinkName;

    /**
     * @return the IP addresses the device learnt on this port, as the device lists them
     */
    public String getLearntIPs() {
        return learntIPs;
    }

    public void setLearntIPs(String learntIPs) {
        this.learntIPs = learntIPs;
    }

    /**
     * @return the MAC addresses the device learnt on this port, as the device lists them
     */
    public String getLearntMacs() {
        return learntMacs;
    }

    public void setLearntMacs(String learntMacs) {
        this.learntMacs = learntMacs;
    }

    public Vlan getAccessVlan() {
        return accessVlan;
    }

    public void setAccessVlan(Vlan accessVlan) {
        this.accessVlan = accessVlan;
    }

    public AdministrativeStatus getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(AdministrativeStatus administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public Reference getBundledSwitchPortReference() {
        return bundledSwitchPortReference;
    }

    public void setBundledSwitchPortReference(Reference bundledSwitchPortReference) {
        this.bundledSwitchPortReference = bundledSwitchPortReference;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Set<Reference> getConnectedDevices() {
        return connectedDevices;
    }

    public void setConnectedDevices(Set<Reference> connectedDevices) {
        this.connectedDevices = connectedDevices;
    }

    public ISwitchPort.ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ISwitchPort.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public DuplexType getDuplex() {
        return duplex;
    }

    public void setDuplex(DuplexType duplex) {
        this.duplex = duplex;
    }

    public long getIfSpeed() {
        return ifSpeed;
    }

    public void setIfSpeed(long ifSpeed) {
        this.ifSpeed = ifSpeed;
    }

    public IfSpeedStatus getIfSpeedStatus() {
        return ifSpeedStatus;
    }

    public void setIfSpeedStatus(IfSpeedStatus ifSpeedStatus) {
        this.ifSpeedStatus = ifSpeedStatus;
    }

    public SwitchPortMode getMode() {
        return mode;
    }

    public void setMode(SwitchPortMode mode) {
        this.mode = mode;
    }

    public Vlan getNativeVlan() {
        return nativeVlan;
    }

    public void setNativeVlan(Vlan nativeVlan) {
        this.nativeVlan = nativeVlan;
    }

    public NativeVlanTaggingModes getNativeVlanTagging() {
        return nativeVlanTagging;
    }

    public void setNativeVlanTagging(NativeVlanTaggingModes nativeVlanTagging) {
        this.nativeVlanTagging = nativeVlanTagging;
    }

    public Set<Vlan> getTrunkAllowedVlans() {
        return trunkAllowedVlans;
    }

    /**
     * Replaces the whole set with the caller's; there is no helper for adding one VLAN, so callers
     * add through the getter.
     */
    public void setTrunkAllowedVlans(Set<Vlan> trunkAllowedVlans) {
        this.trunkAllowedVlans = trunkAllowedVlans;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public Set<Reference> getSubInterfaces() {
        return subInterfaces;
    }

    public void setSubInterfaces(Set<Reference> subInterfaces) {
        this.subInterfaces = subInterfaces;
    }

    public Reference getSwitchPortBase() {
        return switchPortBase;
    }

    public void setSwitchPortBase(Reference switchPortBase) {
        this.switchPortBase = switchPortBase;
    }

    public Reference getUnderlayVmknic() {
        return underlayVmknic;
    }

    public void setUnderlayVmknic(Reference underlayVmknic) {
        this.underlayVmknic = underlayVmknic;
    }

    public boolean isUplink() {
        return uplink;
    }

    public void setUplink(boolean uplink) {
        this.uplink = uplink;
    }

    public ISwitchPort.UsageType getUsageType() {
        return usageType;
    }

    public void setUsageType(ISwitchPort.UsageType usageType) {
        this.usageType = usageType;
    }

    public String getVdsUplinkName() {
        return vdsUplinkName;
    }

    public void setVdsUplinkName(String vdsUplinkName) {
        this.vdsUplinkName = vdsUplinkName;
    }

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    /**
     * Does not touch deviceL2Switches; that set changes only through its own setter, its getter,
     * addDeviceL2Switch and removeDeviceL2Switch.
     */
    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    /**
     * Returns Set.add's result: true when the reference was new, false when an equal one was
     * already there and nothing changed.
     */
    public boolean addDeviceL2Switch(Reference value) {
        return getDeviceL2Switches().add(value);
    }

    /**
     * Unlike addDeviceL2Switch, this and addSubInterface drop the result, so callers cannot tell
     * whether the reference was new.
     */
    public void addRouterInterface(Reference value) {
        getRouterInterfaces().add(value);
    }

    public void addSubInterface(Reference value) {
        getSubInterfaces().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeDeviceL2Switch(Reference value) {
        // Works on the live set, so anyone holding the set from getDeviceL2Switches sees the
        // removal.
        return getDeviceL2Switches().remove(value);
    }

    public String getEsi() {
        return esi;
    }

    public void setEsi(String esi) {
        this.esi = esi;
    }

    public String getEsiMode() {
        return esiMode;
    }

    public void setEsiMode(String esiMode) {
        this.esiMode = esiMode;
    }

    public Reference getNumberedInterface() {
        return numberedInterface;
    }

    public void setNumberedInterface(Reference numberedInterface) {
        this.numberedInterface = numberedInterface;
    }

    public String getVirtualWire() {
        return virtualWire;
    }

    public void setVirtualWire(String virtualWire) {
        this.virtualWire = virtualWire;
    }

    /** The port's index at its device (e.g. its SNMP interface index), as the device reports it. */
    private String index;

    public String getIndex() {
        return index;
    }

    /**
     * Stored as given; nothing here checks that it is numeric.
     */
    public void setIndex(String index) {
        this.index = index;
    }
}
