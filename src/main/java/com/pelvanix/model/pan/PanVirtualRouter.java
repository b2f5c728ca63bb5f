/*
 * Mutable holder for one virtual router as mapped from JSON: its name, a reference to its logical
 * device, the interfaces it holds and its routes.
 */
package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanVirtualRouter {
    /**
     * Both lists start empty, not null. The getters return the live lists, so adding to them
     * changes this object, and the setters may replace them with null.
     */
    private List<PanReference> interfaces = new ArrayList<>();
    private PanReference logicalDevice;
    private String name;
    private List<PanRoute> routes = new ArrayList<>();

    public List<PanReference> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<PanReference> interfaces) {
        this.interfaces = interfaces;
    }

    public PanReference getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(PanReference logicalDevice) {
        this.logicalDevice = logicalDevice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PanRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(List<PanRoute> routes) {
        this.routes = routes;
    }
}
