package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

public class PanVirtualRouter {
    private String interfaces;
    private String logicalDevice;
    private String name;
    private List<PanRoute> routes = new ArrayList<>();

    public String getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(String interfaces) {
        this.interfaces = interfaces;
    }

    public String getLogicalDevice() {
        return logicalDevice;
    }

    public void setLogicalDevice(String logicalDevice) {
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
