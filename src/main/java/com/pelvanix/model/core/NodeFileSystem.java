/*
 * Stores one file system seen on a device as a data entity: the device reference, the file system
 * name, its mount point, its type and a total.
 */
package com.pelvanix.model.core;

/**
 * Entity: node file system.
 */
public class NodeFileSystem extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NodeFileSystem.config";

    private Reference device;
    private String fileSystem;
    private String mount;
    /**
     * A long, so it starts at 0 and can hold values past the int range; no unit is set or checked
     * here.
     */
    private long total;
    private String type;

    public Reference getDevice() {
        return device;
    }

    public void setDevice(Reference device) {
        this.device = device;
    }

    public String getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(String fileSystem) {
        this.fileSystem = fileSystem;
    }

    public String getMount() {
        return mount;
    }

    public void setMount(String mount) {
        this.mount = mount;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
