/*
 * Holds the state of a switch port group entity: plain get/set pairs for its fields, plus add and
 * remove helpers that work on the live sets the getters return. The VLAN set and the three
 * reference sets start empty as LinkedHashSet, so iteration follows insertion order and an element
 * equal to one already present is dropped. Only setVmknics and setVnics replace a null argument
 * with a new empty set. The other setters store the argument as given, so addDeviceL2Switch needs
 * a non-null set to have been stored last.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: switch port group.
 */
public class SwitchPortGroup extends SwitchPortBase {
    /**
     * Identifies this entity type: the class's full name with a ".config" suffix.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SwitchPortGroup.config";

    private boolean connected;
    private Set<Reference> deviceL2Switches = new LinkedHashSet<>();
    private Reference deviceSwitch;
    private String portKey;
    /**
     * Uses the port type enum nested in ISwitchPortBase and stays null until set.
     */
    private ISwitchPortBase.SwitchPortType switchPortType;
    private boolean uplink;
    private Set<Vlan> vlans = new LinkedHashSet<>();
    private Set<Reference> vmknics = new LinkedHashSet<>();
    private Set<Reference> vnics = new LinkedHashSet<>();

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Set<Reference> getDeviceL2Switches() {
        return deviceL2Switches;
    }

    public void setDeviceL2Switches(Set<Reference> deviceL2Switches) {
        this.deviceL2Switches = deviceL2Switches;
    }

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public ISwitchPortBase.SwitchPortType getSwitchPortType() {
        return switchPortType;
    }

    public void setSwitchPortType(ISwitchPortBase.SwitchPortType switchPortType) {
        this.switchPortType = switchPortType;
    }

    public boolean getUplink() {
        return uplink;
    }

    public void setUplink(boolean uplink) {
        this.uplink = uplink;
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

    /** Null clears the vmknics. */
    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics == null ? new LinkedHashSet<>() : vmknics;
    }

    public Set<Reference> getVnics() {
        return vnics;
    }

    /** Null clears the vnics. */
    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics == null ? new LinkedHashSet<>() : vnics;
    }

    public boolean addDeviceL2Switch(Reference value) {
        // Goes through the getter, so the value lands in whichever set the last
        // setDeviceL2Switches call stored. Set.add returns false and leaves the set unchanged when
        // an equal reference is already present.
        return getDeviceL2Switches().add(value);
    }

    public boolean addVmknic(Reference value) {
        // Because setVmknics never stores null, this add always has a set to work on.
        return getVmknics().add(value);
    }

    public boolean addVnic(Reference value) {
        // Because setVnics never stores null, this add always has a set to work on.
        return getVnics().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeVmknic(Reference value) {
        return getVmknics().remove(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeVnic(Reference value) {
        return getVnics().remove(value);
    }

    /**
     * Same as {@link #setVlans(Set)}.
     */
    public void set_vlans(Set<Vlan> vlans) {
        // Only delegates, so any change to setVlans also applies under this name.
        setVlans(vlans);
    }
}
