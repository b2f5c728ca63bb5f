/*
 * Holds a VM's file layout: the files, each with an Integer key, and the per-snapshot layouts,
 * whose disk chains list file keys of the same Integer type.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter virtual machine file layout object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutEx {
    /**
     * Both lists start empty, so until a setter replaces them a layout without files or snapshots
     * reads as empty lists, not null.
     */
    private List<VirtualMachineFileLayoutExFileInfo> file = new ArrayList<>();
    private List<VirtualMachineFileLayoutExSnapshotLayout> snapshot = new ArrayList<>();

    public List<VirtualMachineFileLayoutExFileInfo> getFile() {
        return file;
    }

    public void setFile(List<VirtualMachineFileLayoutExFileInfo> file) {
        this.file = file;
    }

    public List<VirtualMachineFileLayoutExSnapshotLayout> getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(List<VirtualMachineFileLayoutExSnapshotLayout> snapshot) {
        this.snapshot = snapshot;
    }
}
