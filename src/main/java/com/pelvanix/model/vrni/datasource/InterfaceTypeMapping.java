package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.InterfaceTypeWrapper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the user said of a switch data source's interfaces: which WAN type (internet, MPLS, ...)
 * each interface, by name or FQDN, connects to.
 */
public class InterfaceTypeMapping {
    private Set<InterfaceTypeWrapper> interfaces = new LinkedHashSet<>();

    public Set<InterfaceTypeWrapper> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Set<InterfaceTypeWrapper> interfaces) {
        this.interfaces = interfaces;
    }
}
