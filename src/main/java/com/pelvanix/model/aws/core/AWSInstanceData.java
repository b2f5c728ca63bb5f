package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSInstanceData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSInstanceData.config";
    private Reference availabilityZone;
    private CPUInfo cpuInfo;
    private Reference host;
    private String instanceType;
    private long memoryMB;
    private String osFullName;
    private Set<String> otherNames = new HashSet<>();
    private String primaryIpAddress;
    private String region;
    private Set<Reference> securityGroups = new HashSet<>();
    private VendorType vendorType;
    private List<Reference> vnics = new ArrayList<>();
    private Reference vpc;

    public Reference getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(Reference availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(CPUInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public long getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(long memoryMB) {
        this.memoryMB = memoryMB;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public Set<String> getOtherNames() {
        return otherNames;
    }

    public void setOtherNames(Set<String> otherNames) {
        this.otherNames = otherNames;
    }

    public String getPrimaryIpAddress() {
        return primaryIpAddress;
    }

    public void setPrimaryIpAddress(String primaryIpAddress) {
        this.primaryIpAddress = primaryIpAddress;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<Reference> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(Set<Reference> securityGroups) {
        this.securityGroups = securityGroups;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public List<Reference> getVnics() {
        return vnics;
    }

    public void setVnics(List<Reference> vnics) {
        this.vnics = vnics;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}
