package com.pelvanix.model.core;

/**
 * A disk extent info, as part of the model.
 */
public class DiskExtentInfo {
    private Reference scsiDisk;

    public Reference getScsiDisk() {
        return scsiDisk;
    }

    public void setScsiDisk(Reference scsiDisk) {
        this.scsiDisk = scsiDisk;
    }
}
