package com.pelvanix.model.vmware.nsx.v4_0;

public class OspfInterfaces {
    private OspfInterfaces ospfInterface;

    public OspfInterfaces getOspfInterface() {
        return ospfInterface;
    }

    public void setOspfInterface(OspfInterfaces ospfInterface) {
        this.ospfInterface = ospfInterface;
    }
}
