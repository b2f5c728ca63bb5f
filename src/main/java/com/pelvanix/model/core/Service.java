package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: service.
 */
public class Service extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Service.config";
    private String portRange;
    private Set<Integer> portSet = new LinkedHashSet<>();
    private String protocol;
    private String scopeType;
    private String srcPortRange;
    private Set<Integer> srcPortSet = new LinkedHashSet<>();

    public String getPortRange() {
        return portRange;
    }

    public void setPortRange(String portRange) {
        this.portRange = portRange;
    }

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

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getSrcPortRange() {
        return srcPortRange;
    }

    public void setSrcPortRange(String srcPortRange) {
        this.srcPortRange = srcPortRange;
    }

    public Set<Integer> getSrcPortSet() {
        return srcPortSet;
    }

    public void setSrcPortSet(Set<Integer> srcPortSet) {
        this.srcPortSet = srcPortSet;
    }
}
