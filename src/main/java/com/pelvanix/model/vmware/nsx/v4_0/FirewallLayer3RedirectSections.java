package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX firewall layer3 redirect sections object as the collector sends it, read from JSON.
 */
public class FirewallLayer3RedirectSections {
    private List<FirewallSection> section = new ArrayList<>();

    public List<FirewallSection> getSection() {
        return section;
    }

    public void setSection(List<FirewallSection> section) {
        this.section = section;
    }
}
