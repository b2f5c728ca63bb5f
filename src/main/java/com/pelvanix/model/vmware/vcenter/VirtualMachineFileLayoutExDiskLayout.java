package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual machine file layout ex disk layout object as the collector sends it, read from JSON.
 */
public class VirtualMachineFileLayoutExDiskLayout {
    private String chain;

    public String getChain() {
        return chain;
    }

    public void setChain(String chain) {
        this.chain = chain;
    }
}
