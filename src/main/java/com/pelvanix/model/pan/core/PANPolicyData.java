package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

public class PANPolicyData extends BaseDataEntity {
    private boolean anyDestination;
    private boolean anyService;
    private boolean anySource;
    private Set<Reference> destinations = new HashSet<>();
    private Reference deviceGroup;
    private Set<Reference> services = new HashSet<>();
    private Set<Reference> sources = new HashSet<>();

    public boolean isAnyDestination() {
        return anyDestination;
    }

    public void setAnyDestination(boolean anyDestination) {
        this.anyDestination = anyDestination;
    }

    public boolean isAnyService() {
        return anyService;
    }

    public void setAnyService(boolean anyService) {
        this.anyService = anyService;
    }

    public boolean isAnySource() {
        return anySource;
    }

    public void setAnySource(boolean anySource) {
        this.anySource = anySource;
    }

    public Set<Reference> getDestinations() {
        return destinations;
    }

    public void setDestinations(Set<Reference> destinations) {
        this.destinations = destinations;
    }

    public Reference getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(Reference deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public Set<Reference> getServices() {
        return services;
    }

    public void setServices(Set<Reference> services) {
        this.services = services;
    }

    public Set<Reference> getSources() {
        return sources;
    }

    public void setSources(Set<Reference> sources) {
        this.sources = sources;
    }
}
