package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.protobufs.ObjectType;
import java.util.HashSet;
import java.util.Set;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudGateway {
    private String ipAddress;
    private String name;
    private Set<ObjectType> subTypesEnum = new HashSet<>();

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<ObjectType> getSubTypesEnum() {
        return subTypesEnum;
    }

    public void setSubTypesEnum(Set<ObjectType> subTypesEnum) {
        this.subTypesEnum = subTypesEnum;
    }
}
