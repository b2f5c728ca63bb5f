package com.pelvanix.model.vmware.vcenter;

public class VirtualMachineConfigInfo {
    private String annotation;
    private String cpuAllocation;
    private String instanceUuid;
    private String managedBy;
    private String memoryAllocation;
    private String version;

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public String getCpuAllocation() {
        return cpuAllocation;
    }

    public void setCpuAllocation(String cpuAllocation) {
        this.cpuAllocation = cpuAllocation;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(String managedBy) {
        this.managedBy = managedBy;
    }

    public String getMemoryAllocation() {
        return memoryAllocation;
    }

    public void setMemoryAllocation(String memoryAllocation) {
        this.memoryAllocation = memoryAllocation;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
