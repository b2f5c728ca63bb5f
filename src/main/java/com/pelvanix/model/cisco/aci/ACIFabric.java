/*
 * Holds a fabric's controllers, switches and tenants as ACIReference links, plus a free-form
 * string map of extra properties, on top of ACIBase's id, manager id and name.
 */
package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIFabric extends ACIBase {
    /**
     * Unlike the three reference collections below, this map has no initial value.
     * getAdditionalProps therefore returns null until a map is set, and callers must check for
     * null before reading keys.
     */
    private Map<String, String> additionalProps;
    private List<ACIReference> controllers = new ArrayList<>();
    private List<ACIReference> switches = new ArrayList<>();
    private Collection<ACIReference> tenants = new ArrayList<>();

    public Map<String, String> getAdditionalProps() {
        return additionalProps;
    }

    public void setAdditionalProps(Map<String, String> additionalProps) {
        this.additionalProps = additionalProps;
    }

    public List<ACIReference> getControllers() {
        return controllers;
    }

    public void setControllers(List<ACIReference> controllers) {
        this.controllers = controllers;
    }

    public List<ACIReference> getSwitches() {
        return switches;
    }

    public void setSwitches(List<ACIReference> switches) {
        this.switches = switches;
    }

    public Collection<ACIReference> getTenants() {
        return tenants;
    }

    public void setTenants(Collection<ACIReference> tenants) {
        this.tenants = tenants;
    }
}
