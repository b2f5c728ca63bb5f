/*
 * Describes one SCSI disk of a host, adding to the fields of ScsiLun its names, device path and a
 * capacity given as a block count and a block size.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host scsi disk object as the collector sends it, read from JSON.
 */
public class HostScsiDisk extends ScsiLun {
    private String canonicalName;
    /**
     * Null unless set; the disk's total size is not stored, only the two capacity parts below.
     */
    private Capacity capacity;
    private String devicePath;
    private String displayName;

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public Capacity getCapacity() {
        return capacity;
    }

    public void setCapacity(Capacity capacity) {
        this.capacity = capacity;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The vCenter capacity object as the collector sends it, read from JSON.
     */
    public static class Capacity {
        /**
         * A long, so counts beyond the int range fit; it reads 0 until set.
         */
        private long block;
        /**
         * An Integer that is null when unset, so unboxing it throws NullPointerException; taking
         * the product with block in long keeps, e.g., 2,000,000,000 × 512 = 1,024,000,000,000 from
         * overflowing int.
         */
        private Integer blockSize;

        public long getBlock() {
            return block;
        }

        public void setBlock(long block) {
            this.block = block;
        }

        public Integer getBlockSize() {
            return blockSize;
        }

        public void setBlockSize(Integer blockSize) {
            this.blockSize = blockSize;
        }
    }
}
