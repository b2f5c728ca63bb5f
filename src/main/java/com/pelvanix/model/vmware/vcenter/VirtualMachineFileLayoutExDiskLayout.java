package com.pelvanix.model.vmware.vcenter;

public class VirtualMachineFileLayoutExDiskLayout {
    private String chain;

    public String getChain() {
        return chain;
    }

    public void setChain(String chain) {
        this.chain = chain;
    }
}
