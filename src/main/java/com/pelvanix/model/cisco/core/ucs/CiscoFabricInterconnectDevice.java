/*
 * A UCS fabric interconnect with hostname, state and vendor strings, a Reference to a device
 * switch, and a set of switch-port References. Its getSwitchPorts satisfies ISwitchPortsParent, so
 * code that walks port parents reaches these ports through it.
 */
package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Cisco UCS object of the config store.
 */
public class CiscoFabricInterconnectDevice extends BaseDataEntity implements com.pelvanix.model.cisco.core.ISwitchPortsParent {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoFabricInterconnectDevice.config";
    private Reference deviceSwitch;
    private String hostname;
    private String state;
    /**
     * getSwitchPorts returns this set itself and setSwitchPorts replaces it without a copy, so
     * callers share one set with this object.
     */
    private Set<Reference> switchPorts = new HashSet<>();
    private String vendor;

    public Reference getDeviceSwitch() {
        return deviceSwitch;
    }

    public void setDeviceSwitch(Reference deviceSwitch) {
        this.deviceSwitch = deviceSwitch;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /** Adds a switch port of the fabric interconnect; one already there is not added again. */
    public void addSwitchPorts(Reference switchPort) {
        // No null check: after setSwitchPorts(null) this throws NullPointerException, whereas
        // DeviceFabric.addSwitch rebuilds a null list.
        switchPorts.add(switchPort);
    }
}
