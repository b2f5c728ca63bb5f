/*
 * Mutable holder for one zone as mapped from JSON: its name, a reference to its virtual system and
 * the interfaces it holds.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanZone {
    /**
     * Holds PanInterfaceReference entries, not plain PanReference ones, and starts as an empty
     * live list.
     */
    private List<PanInterfaceReference> interfaces = new ArrayList<>();
    private String name;
    private PanReference virtualSystem;

    public List<PanInterfaceReference> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<PanInterfaceReference> interfaces) {
        this.interfaces = interfaces;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PanReference getVirtualSystem() {
        return virtualSystem;
    }

    public void setVirtualSystem(PanReference virtualSystem) {
        this.virtualSystem = virtualSystem;
    }
}
