/*
 * Carries one device's state within a snapshot as plain mutable fields set through setters: the
 * device reference and hash, the device's own stage and error state, a rule count, and flags for
 * blocked, unknown and skipping the device pipeline. It has no base entity and no equals, so lists
 * compare records by identity.
 */
package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.Reference;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class SnapshotDeviceData {
    private boolean blocked;
    private Reference device;
    private String deviceHash;
    /**
     * Starts as an empty error state, so isErrored() is false and addError works at once;
     * setErrorState can still replace it, even with null.
     */
    private SnapshotErrorState errorState = new SnapshotErrorState();
    private boolean ignoreDevicePipeline;
    /**
     * Held as a String, unlike the long times of a snapshot, and stored as given without parsing.
     */
    private String markerTs;
    private int ruleCount;
    /**
     * Null until it is set.
     */
    private SnapshotDeviceStage stage;
    private long td;
    private boolean unknown;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    public SnapshotErrorState getErrorState() {
        return errorState;
    }

    public void setErrorState(SnapshotErrorState errorState) {
        this.errorState = errorState;
    }

    public boolean isIgnoreDevicePipeline() {
        return ignoreDevicePipeline;
    }

    public void setIgnoreDevicePipeline(boolean ignoreDevicePipeline) {
        this.ignoreDevicePipeline = ignoreDevicePipeline;
    }

    public String getMarkerTs() {
        return markerTs;
    }

    public void setMarkerTs(String markerTs) {
        this.markerTs = markerTs;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public SnapshotDeviceStage getStage() {
        return stage;
    }

    public void setStage(SnapshotDeviceStage stage) {
        this.stage = stage;
    }

    public long getTd() {
        return td;
    }

    public void setTd(long td) {
        this.td = td;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }
}
