package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX ospf interfaces object as the collector sends it, read from JSON.
 */
public class OspfInterfaces {
    private OspfInterfaces ospfInterface;

    public OspfInterfaces getOspfInterface() {
        return ospfInterface;
    }

    public void setOspfInterface(OspfInterfaces ospfInterface) {
        this.ospfInterface = ospfInterface;
    }
}
