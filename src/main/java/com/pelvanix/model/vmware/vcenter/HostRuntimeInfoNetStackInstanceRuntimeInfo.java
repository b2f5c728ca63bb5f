/*
 * Holds the runtime state of one net stack instance: the key naming the instance, its state and
 * the keys of its vmknics.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter net stack instance runtime info object as the collector sends it, read from JSON.
 */
public class HostRuntimeInfoNetStackInstanceRuntimeInfo {
    private String netStackInstanceKey;
    /**
     * A plain string, not an enum, so any value is kept as given with no check.
     */
    private String state;
    /**
     * Empty until a setter replaces it.
     */
    private List<String> vmknicKeys = new ArrayList<>();

    public String getNetStackInstanceKey() {
        return netStackInstanceKey;
    }

    public void setNetStackInstanceKey(String netStackInstanceKey) {
        this.netStackInstanceKey = netStackInstanceKey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getVmknicKeys() {
        return vmknicKeys;
    }

    public void setVmknicKeys(List<String> vmknicKeys) {
        this.vmknicKeys = vmknicKeys;
    }
}
