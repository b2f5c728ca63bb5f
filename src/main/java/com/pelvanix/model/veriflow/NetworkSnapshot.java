/*
 * Holds one snapshot's state as plain mutable fields: the device records it covers, its pipeline
 * stage and error state, its start, end and snapshot times, and a UI entity count. getDevices,
 * addDevice and removeDevice all act on one list, and setDevices swaps that list for the caller's
 * list without copying it. The anyDeviceErrored flag is stored on its own and is not worked out
 * from the devices' error states.
 */
package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical path-verification object of the config store.
 */
public class NetworkSnapshot extends BaseDataEntity {
    /**
     * Starts empty, so addDevice works on a new snapshot, and the getter returns this same list.
     */
    private List<SnapshotDeviceData> devices = new ArrayList<>();
    private long endTs;
    /**
     * Null until it is set, unlike each device record, which starts with an empty error state.
     */
    private SnapshotErrorState errorState;
    private long snapshotTs;
    private SnapshotPipelineStage stage;
    private long startTs;
    private int uiEntityCount;

    public List<SnapshotDeviceData> getDevices() {
        return devices;
    }

    public void setDevices(List<SnapshotDeviceData> devices) {
        this.devices = devices;
    }

    public long getEndTs() {
        return endTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public SnapshotErrorState getErrorState() {
        return errorState;
    }

    public void setErrorState(SnapshotErrorState errorState) {
        this.errorState = errorState;
    }

    public long getSnapshotTs() {
        return snapshotTs;
    }

    public void setSnapshotTs(long snapshotTs) {
        this.snapshotTs = snapshotTs;
    }

    public SnapshotPipelineStage getStage() {
        return stage;
    }

    public void setStage(SnapshotPipelineStage stage) {
        this.stage = stage;
    }

    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public int getUiEntityCount() {
        return uiEntityCount;
    }

    public void setUiEntityCount(int uiEntityCount) {
        this.uiEntityCount = uiEntityCount;
    }

    /**
     * Takes a device out of the snapshot.
     */
    public void addDevice(SnapshotDeviceData device) {
        // Appends the device to the end of the list; adding the same record twice stores it twice.
        devices.add(device);
    }

    public void removeDevice(SnapshotDeviceData device) {
        // Removes the first element equal to the device, which is found by identity because
        // SnapshotDeviceData defines no equals; if the device is not in the list, nothing happens.
        devices.remove(device);
    }

    /** Whether a device of the snapshot ran into an error. */
    private boolean anyDeviceErrored;

    public boolean isAnyDeviceErrored() {
        return anyDeviceErrored;
    }

    public void setAnyDeviceErrored(boolean anyDeviceErrored) {
        this.anyDeviceErrored = anyDeviceErrored;
    }
}
