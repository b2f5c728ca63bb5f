package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX bgp neighbours object as the collector sends it, read from JSON.
 */
public class BgpNeighbours {
    private BgpNeighbours bgpNeighbour;

    public BgpNeighbours getBgpNeighbour() {
        return bgpNeighbour;
    }

    public void setBgpNeighbour(BgpNeighbours bgpNeighbour) {
        this.bgpNeighbour = bgpNeighbour;
    }
}
