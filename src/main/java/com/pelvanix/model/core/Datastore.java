/*
 * A base data entity for a datastore: its file system type, disk or NAS details, location and URL,
 * accessibility, and references to the hosts that see it and the VMs on it. Disk and NAS details
 * are separate fields, both null until set, and nothing here keeps only one of them filled. The VM
 * set grows through addVm or is replaced through setVms.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: datastore.
 */
public class Datastore extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Datastore.config";

    private DiskDatastoreInfo diskDatastoreInfo;
    private FileSystemType fsType;
    private Set<Reference> hosts = new LinkedHashSet<>();
    /**
     * Primitive, so a datastore whose accessibility was never set reads as not accessible.
     */
    private boolean accessible;
    private String location;
    private String url;
    private NasDatastoreInfo nasDatastoreInfo;
    /**
     * Starts as an empty insertion-ordered set, so addVm works on a new object and keeps one entry
     * per reference.
     */
    private Set<Reference> vms = new LinkedHashSet<>();

    public DiskDatastoreInfo getDiskDatastoreInfo() {
        return diskDatastoreInfo;
    }

    public void setDiskDatastoreInfo(DiskDatastoreInfo diskDatastoreInfo) {
        this.diskDatastoreInfo = diskDatastoreInfo;
    }

    public FileSystemType getFsType() {
        return fsType;
    }

    public void setFsType(FileSystemType fsType) {
        this.fsType = fsType;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public NasDatastoreInfo getNasDatastoreInfo() {
        return nasDatastoreInfo;
    }

    public void setNasDatastoreInfo(NasDatastoreInfo nasDatastoreInfo) {
        this.nasDatastoreInfo = nasDatastoreInfo;
    }

    public Set<Reference> getVms() {
        return vms;
    }

    public void setVms(Set<Reference> vms) {
        this.vms = vms;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addVm(Reference vm) {
        // Writes to the field directly, so after setVms the caller's set is the one changed; a
        // duplicate reference leaves it unchanged.
        vms.add(vm);
    }
}
