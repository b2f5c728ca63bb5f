package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: raw service.
 */
public class RawService extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.RawService.config";

    private Set<Integer> portSet = new LinkedHashSet<>();
    private String protocol;
    private Set<Integer> srcPortSet = new LinkedHashSet<>();

    public Set<Integer> getPortSet() {
        return portSet;
    }

    public void setPortSet(Set<Integer> portSet) {
        this.portSet = portSet;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Set<Integer> getSrcPortSet() {
        return srcPortSet;
    }

    public void setSrcPortSet(Set<Integer> srcPortSet) {
        this.srcPortSet = srcPortSet;
    }
}
