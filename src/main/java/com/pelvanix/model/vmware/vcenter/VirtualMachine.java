/*
 * Gathers what the collector sends about one VM on top of the ManagedEntity fields it inherits:
 * config, runtime, guest, file layout, snapshot, summary, datacenter, datastore and resource pool
 * references, and vCenter tags. The nested Snapshot pairs a current snapshot reference with the
 * root list of VirtualMachineSnapshotTree nodes, and each node holds its own children. Every field
 * is plain state set through setters, and nothing here is computed.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter virtual machine object as the collector sends it, read from JSON.
 */
public class VirtualMachine extends ManagedEntity {
    private List<TagData> tags = new ArrayList<>();
    private VirtualMachineConfigInfo config;
    private ManagedObjectReferenceWithName datacenter;
    /**
     * Kept as a List, so entries keep the payload's order and any repeats. It starts empty rather
     * than null.
     */
    private List<ManagedObjectReference> datastore = new ArrayList<>();
    private GuestInfo guest;
    private VirtualMachineFileLayoutEx layoutEx;
    private ManagedObjectReference resourcePool;
    private VirtualMachineRuntimeInfo runtime;
    /**
     * Null when the payload has no snapshot object.
     */
    private Snapshot snapshot;
    private VirtualMachineSummary summary;
    private Boolean tagsPresent;

    public VirtualMachineConfigInfo getConfig() {
        return config;
    }

    public void setConfig(VirtualMachineConfigInfo config) {
        this.config = config;
    }

    public ManagedObjectReferenceWithName getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(ManagedObjectReferenceWithName datacenter) {
        this.datacenter = datacenter;
    }

    public List<ManagedObjectReference> getDatastore() {
        return datastore;
    }

    public void setDatastore(List<ManagedObjectReference> datastore) {
        this.datastore = datastore;
    }

    public GuestInfo getGuest() {
        return guest;
    }

    public void setGuest(GuestInfo guest) {
        this.guest = guest;
    }

    public VirtualMachineFileLayoutEx getLayoutEx() {
        return layoutEx;
    }

    public void setLayoutEx(VirtualMachineFileLayoutEx layoutEx) {
        this.layoutEx = layoutEx;
    }

    public ManagedObjectReference getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(ManagedObjectReference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return runtime;
    }

    public void setRuntime(VirtualMachineRuntimeInfo runtime) {
        this.runtime = runtime;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public VirtualMachineSummary getSummary() {
        return summary;
    }

    public void setSummary(VirtualMachineSummary summary) {
        this.summary = summary;
    }

    /** The vCenter tags of the VM, when isTagsPresent says the collector read them. */
    public List<TagData> getTags() {
        return tags;
    }

    public void setTags(List<TagData> tags) {
        this.tags = tags;
    }

    /**
     * Returns a Boolean, not a boolean, so it is null when the payload lacks the flag. Unboxing it
     * in a condition then throws NullPointerException, so compare it with Boolean.TRUE instead. An
     * empty tags list alone cannot tell a VM without tags from one whose tags were never read.
     */
    public Boolean isTagsPresent() {
        return tagsPresent;
    }

    public void setTagsPresent(Boolean tagsPresent) {
        this.tagsPresent = tagsPresent;
    }

    /**
     * The vCenter snapshot object as the collector sends it, read from JSON.
     */
    public static class Snapshot {
        /**
         * Has the same ManagedObjectReference type as the snapshot field of each
         * VirtualMachineSnapshotTree node.
         */
        private ManagedObjectReference currentSnapshot;
        /**
         * Only the roots live here; deeper snapshots hang off each node's childSnapshotList, so
         * listing every snapshot takes a recursive walk. Starts empty rather than null.
         */
        private List<VirtualMachineSnapshotTree> rootSnapshotList = new ArrayList<>();

        public ManagedObjectReference getCurrentSnapshot() {
            return currentSnapshot;
        }

        public void setCurrentSnapshot(ManagedObjectReference currentSnapshot) {
            this.currentSnapshot = currentSnapshot;
        }

        public List<VirtualMachineSnapshotTree> getRootSnapshotList() {
            return rootSnapshotList;
        }

        public void setRootSnapshotList(List<VirtualMachineSnapshotTree> rootSnapshotList) {
            this.rootSnapshotList = rootSnapshotList;
        }
    }
}
