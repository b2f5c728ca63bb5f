package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX ospf neighbour object as the collector sends it, read from JSON.
 */
public class OspfNeighbour {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
