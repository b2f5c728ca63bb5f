package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX firewall sources object as the collector sends it, read from JSON.
 */
public class FirewallSources {
    private boolean excluded;
    private List<SourceORDestination> source = new ArrayList<>();

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public List<SourceORDestination> getSource() {
        return source;
    }

    public void setSource(List<SourceORDestination> source) {
        this.source = source;
    }
}
