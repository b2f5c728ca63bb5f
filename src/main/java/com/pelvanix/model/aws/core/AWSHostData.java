/*
 * Data holder for a host: its memory in megabytes, its vendor, the set of virtual machines on it,
 * and its connection state, maintenance mode and server runtime. Only the virtual machine set
 * starts initialised; the state fields and the runtime stay null until set, and memoryMB starts at
 * 0.
 */
package com.pelvanix.model.aws.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.HostMaintenanceMode;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSHostData extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSHostData.config";
    /**
     * An int count of megabytes; a value of 0 can mean unset or no memory, because no separate
     * flag tells the two apart.
     */
    private int memoryMB;
    private String vendor;
    /**
     * References kept in insertion order; a virtual machine referenced twice is stored once, and
     * the getter returns this same set.
     */
    private Set<Reference> virtualMachines = new LinkedHashSet<>();
    private HostConnectionState connectionState;
    private HostMaintenanceMode maintenanceMode;
    private ServerRuntime runtime;

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Set<Reference> getVirtualMachines() {
        return virtualMachines;
    }

    public void setVirtualMachines(Set<Reference> virtualMachines) {
        this.virtualMachines = virtualMachines;
    }

    public HostConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public HostMaintenanceMode getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(HostMaintenanceMode maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public ServerRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(ServerRuntime runtime) {
        this.runtime = runtime;
    }
}
