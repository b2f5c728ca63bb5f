/*
 * Data entity for an NSXALB SE group: sizing and placement settings per SE and per VS, HA mode,
 * reservation flags, and cloud and tenant references. Every setting is a plain field; the class
 * derives nothing and checks no bound.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBVSPlacementAlgorithm;
import com.pelvanix.model.vmware.nsxalb.NSXALBSEGroupHAMode;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALBSE group.
 */
public class NSXALBSEGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBSEGroup.config";
    /**
     * The int settings read 0 until set, so 0 cannot be told apart from a value never given.
     */
    private int vcpucPerSE;
    /**
     * Stored as a raw int, not an enum; its values pass through unchanged.
     */
    private int tunnelMode;
    private NSXALBVSPlacementAlgorithm placementAlgorithm;
    /**
     * The min and max pairs (CPU usage, active per VS) are not related here: setMinCPUUsage(90)
     * after setMaxCPUUsage(50) is accepted as is.
     */
    private int minCPUUsage;
    private int minActivePerVS;
    /**
     * memoryPerSE and diskPerSE are bare ints, and no unit is held with them.
     */
    private int memoryPerSE;
    /**
     * memReserve and cpuReserve are primitive booleans, false until set, unlike the boxed Booleans
     * of NSXALBCloud.
     */
    private boolean memReserve;
    private int maxVSPerSE;
    private int maxSE;
    private int maxCPUUsage;
    private int maxActivePerVS;
    /**
     * Null until set, as are the other enum fields.
     */
    private NSXALBSEGroupHAMode haMode;
    /**
     * Kept apart from haMode; setting one does not change the other.
     */
    private boolean enableActiveStandby;
    private int diskPerSE;
    private boolean cpuReserve;

    private Reference cloudRef;
    private Reference tenantRef;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public boolean isCpuReserve() {
        return cpuReserve;
    }

    public void setCpuReserve(boolean cpuReserve) {
        this.cpuReserve = cpuReserve;
    }

    public int getDiskPerSE() {
        return diskPerSE;
    }

    public void setDiskPerSE(int diskPerSE) {
        this.diskPerSE = diskPerSE;
    }

    public boolean isEnableActiveStandby() {
        return enableActiveStandby;
    }

    public void setEnableActiveStandby(boolean enableActiveStandby) {
        this.enableActiveStandby = enableActiveStandby;
    }

    public NSXALBSEGroupHAMode getHaMode() {
        return haMode;
    }

    public void setHaMode(NSXALBSEGroupHAMode haMode) {
        this.haMode = haMode;
    }

    public int getMaxActivePerVS() {
        return maxActivePerVS;
    }

    public void setMaxActivePerVS(int maxActivePerVS) {
        this.maxActivePerVS = maxActivePerVS;
    }

    public int getMaxCPUUsage() {
        return maxCPUUsage;
    }

    public void setMaxCPUUsage(int maxCPUUsage) {
        this.maxCPUUsage = maxCPUUsage;
    }

    public int getMaxSE() {
        return maxSE;
    }

    public void setMaxSE(int maxSE) {
        this.maxSE = maxSE;
    }

    public int getMaxVSPerSE() {
        return maxVSPerSE;
    }

    public void setMaxVSPerSE(int maxVSPerSE) {
        this.maxVSPerSE = maxVSPerSE;
    }

    public boolean isMemReserve() {
        return memReserve;
    }

    public void setMemReserve(boolean memReserve) {
        this.memReserve = memReserve;
    }

    public int getMemoryPerSE() {
        return memoryPerSE;
    }

    public void setMemoryPerSE(int memoryPerSE) {
        this.memoryPerSE = memoryPerSE;
    }

    public int getMinActivePerVS() {
        return minActivePerVS;
    }

    public void setMinActivePerVS(int minActivePerVS) {
        this.minActivePerVS = minActivePerVS;
    }

    public int getMinCPUUsage() {
        return minCPUUsage;
    }

    public void setMinCPUUsage(int minCPUUsage) {
        this.minCPUUsage = minCPUUsage;
    }

    public NSXALBVSPlacementAlgorithm getPlacementAlgorithm() {
        return placementAlgorithm;
    }

    public void setPlacementAlgorithm(NSXALBVSPlacementAlgorithm placementAlgorithm) {
        this.placementAlgorithm = placementAlgorithm;
    }

    public int getTunnelMode() {
        return tunnelMode;
    }

    public void setTunnelMode(int tunnelMode) {
        this.tunnelMode = tunnelMode;
    }

    public int getVcpucPerSE() {
        return vcpucPerSE;
    }

    public void setVcpucPerSE(int vcpucPerSE) {
        this.vcpucPerSE = vcpucPerSE;
    }
}
