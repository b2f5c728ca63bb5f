package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;
/**
 * The vCenter virtual machine file layout ex disk layout object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutExDiskLayout {
    private List<VirtualMachineFileLayoutExDiskUnit> chain = new ArrayList<>();

    public List<VirtualMachineFileLayoutExDiskUnit> getChain() {
        return chain;
    }

    public void setChain(List<VirtualMachineFileLayoutExDiskUnit> chain) {
        this.chain = chain;
    }
}
