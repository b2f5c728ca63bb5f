/*
 * Extends the layer-3 device with chassisNumber and fexNumber strings and two uplink sets. Uplink
 * ports are kept in insertion order and uplink switches in no order, and both sets are
 * deduplicated by Reference equality.
 */
package com.pelvanix.model.cisco.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical physical switch object of the config store.
 */
public class CiscoN2KDevice extends CiscoL3SwitchDevice {

    /**
     * Hides the parent's ENTITY_TYPE, so CiscoN2KDevice.ENTITY_TYPE and
     * CiscoL3SwitchDevice.ENTITY_TYPE stay two distinct values, chosen by the class named where
     * the constant is used.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoN2KDevice.config";
    private String chassisNumber;
    private String fexNumber;
    private Set<Reference> uplinkPorts = new LinkedHashSet<>();
    private Set<Reference> uplinkSwitches = new HashSet<>();

    public String getChassisNumber() {
        return chassisNumber;
    }

    public void setChassisNumber(String chassisNumber) {
        this.chassisNumber = chassisNumber;
    }

    public String getFexNumber() {
        return fexNumber;
    }

    public void setFexNumber(String fexNumber) {
        this.fexNumber = fexNumber;
    }

    public Set<Reference> getUplinkPorts() {
        return uplinkPorts;
    }

    public void setUplinkPorts(Set<Reference> uplinkPorts) {
        this.uplinkPorts = uplinkPorts;
    }

    public Set<Reference> getUplinkSwitches() {
        return uplinkSwitches;
    }

    public void setUplinkSwitches(Set<Reference> uplinkSwitches) {
        this.uplinkSwitches = uplinkSwitches;
    }

    public void addUplinkPort(Reference value) {
        // Both add methods recreate their set when a setter stored null, each with the same set
        // type it started with.
        if (uplinkPorts == null) {
            uplinkPorts = new LinkedHashSet<>();
        }
        uplinkPorts.add(value);
    }

    public void addUplinkSwitch(Reference value) {
        if (uplinkSwitches == null) {
            uplinkSwitches = new HashSet<>();
        }
        uplinkSwitches.add(value);
    }
}
