package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX bgp neighbours object as the collector sends it, read from JSON.
 */
public class BgpNeighbours {
    private List<BgpNeighbour> bgpNeighbour = new ArrayList<>();

    public List<BgpNeighbour> getBgpNeighbour() {
        return bgpNeighbour;
    }

    public void setBgpNeighbour(List<BgpNeighbour> bgpNeighbour) {
        this.bgpNeighbour = bgpNeighbour;
    }
}
