package com.pelvanix.model.vrni.node;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A node of the product's own infrastructure (a platform or a collector node): its instance id,
 * when it was registered, and the size of its data disk.
 */
public class InfraNode extends BaseDataEntity {
    private String iid;
    private long registeredTimestamp;
    private long totalDataDiskInMB;

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    /** @return when the node was registered, in ms since epoch */
    public long getRegisteredTimestamp() {
        return registeredTimestamp;
    }

    public void setRegisteredTimestamp(long registeredTimestamp) {
        this.registeredTimestamp = registeredTimestamp;
    }

    public long getTotalDataDiskInMB() {
        return totalDataDiskInMB;
    }

    public void setTotalDataDiskInMB(long totalDataDiskInMB) {
        this.totalDataDiskInMB = totalDataDiskInMB;
    }
}
