package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX firewall destinations object as the collector sends it, read from JSON.
 */
public class FirewallDestinations {
    private List<SourceORDestination> destination = new ArrayList<>();
    private boolean excluded;

    public List<SourceORDestination> getDestination() {
        return destination;
    }

    public void setDestination(List<SourceORDestination> destination) {
        this.destination = destination;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }
}
