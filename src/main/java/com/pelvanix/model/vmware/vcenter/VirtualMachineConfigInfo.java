/*
 * Holds a VM's configuration as read from the collector's JSON: annotation, guest name, instance
 * uuid, version, CPU and memory allocations, the virtual hardware, and a nested ManagedBy that
 * carries only a type string. Every field is a reference that stays null when the payload leaves
 * it out.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual machine config info object as the collector sends it, read from JSON.
 */
public class VirtualMachineConfigInfo {
    private String annotation;
    /**
     * cpuAllocation and memoryAllocation share the ResourceAllocationInfo type. Code written for
     * one works on the other, but passing a value to the wrong setter raises no compile error.
     */
    private ResourceAllocationInfo cpuAllocation;
    private String guestFullName;
    /**
     * Null when absent. Reaching the devices goes from config to hardware to device; either of the
     * first two steps can be null, while the device list itself starts empty.
     */
    private VirtualHardware hardware;
    private String instanceUuid;
    /**
     * Null unless the payload names a manager. ManagedBy keeps its type as a free string, so no
     * value is rejected.
     */
    private ManagedBy managedBy;
    private ResourceAllocationInfo memoryAllocation;
    private String version;

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public ResourceAllocationInfo getCpuAllocation() {
        return cpuAllocation;
    }

    public void setCpuAllocation(ResourceAllocationInfo cpuAllocation) {
        this.cpuAllocation = cpuAllocation;
    }

    public String getGuestFullName() {
        return guestFullName;
    }

    public void setGuestFullName(String guestFullName) {
        this.guestFullName = guestFullName;
    }

    public VirtualHardware getHardware() {
        return hardware;
    }

    public void setHardware(VirtualHardware hardware) {
        this.hardware = hardware;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public ManagedBy getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(ManagedBy managedBy) {
        this.managedBy = managedBy;
    }

    public ResourceAllocationInfo getMemoryAllocation() {
        return memoryAllocation;
    }

    public void setMemoryAllocation(ResourceAllocationInfo memoryAllocation) {
        this.memoryAllocation = memoryAllocation;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The vCenter managed by object as the collector sends it, read from JSON.
     */
    public static class ManagedBy {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
