/*
 * Holds one firewall configuration for a context id: its layer 3 sections and its layer 3 redirect
 * sections. Each is a wrapper whose list holds FirewallSection objects, which in turn hold
 * FirewallRule objects. FirewallConfigurationEntity is NSXEntity typed with this class.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX firewall configuration object as the collector sends it, read from JSON.
 */
public class FirewallConfiguration {
    private String contextId;
    private FirewallLayer3RedirectSections layer3RedirectSections;
    private FirewallLayer3Sections layer3Sections;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public FirewallLayer3RedirectSections getLayer3RedirectSections() {
        return layer3RedirectSections;
    }

    public void setLayer3RedirectSections(FirewallLayer3RedirectSections layer3RedirectSections) {
        this.layer3RedirectSections = layer3RedirectSections;
    }

    public FirewallLayer3Sections getLayer3Sections() {
        return layer3Sections;
    }

    public void setLayer3Sections(FirewallLayer3Sections layer3Sections) {
        this.layer3Sections = layer3Sections;
    }
}
