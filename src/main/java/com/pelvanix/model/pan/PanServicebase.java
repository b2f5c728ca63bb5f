package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanServicebase {
    private List<PanService> service = new ArrayList<>();
    private List<PanServiceGroup> serviceGroups = new ArrayList<>();

    public List<PanService> getService() {
        return service;
    }

    public void setService(List<PanService> service) {
        this.service = service;
    }

    public List<PanServiceGroup> getServiceGroups() {
        return serviceGroups;
    }

    public void setServiceGroups(List<PanServiceGroup> serviceGroups) {
        this.serviceGroups = serviceGroups;
    }
}
