package com.pelvanix.model.cloud.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudVirtualMachine extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudVirtualMachine.config";
    private Reference cloudNetwork;
    private CPUInfo cpuInfo;
    private String instanceType;
    private int memoryMB;
    private String osFullName;
    private String provisionedState;
    private String region;
    private Set<Reference> vnics = new LinkedHashSet<>();
    private ServerRuntime runtime;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(CPUInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public String getProvisionedState() {
        return provisionedState;
    }

    public void setProvisionedState(String provisionedState) {
        this.provisionedState = provisionedState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(Set<Reference> vnics) {
        this.vnics = vnics;
    }

    public ServerRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(ServerRuntime runtime) {
        this.runtime = runtime;
    }
}
