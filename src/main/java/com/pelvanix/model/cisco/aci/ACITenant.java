/*
 * Holds one tenant as JSON-bound state on top of ACIBase, linking it by ACIReference to its
 * application profiles, bridge domains, contexts and fabric rather than holding those objects.
 */
package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACITenant extends ACIBase {
    /**
     * The three collections start empty, so their getters return a non-null collection unless a
     * setter was passed null. Getters hand out the live collection and setters keep the caller's
     * own one, so a change made through either shows in the tenant.
     */
    private Collection<ACIReference> applicationProfiles = new ArrayList<>();
    private Collection<ACIReference> bridgeDomains = new ArrayList<>();
    private Collection<ACIReference> contexts = new ArrayList<>();
    private ACIReference fabric;

    public Collection<ACIReference> getApplicationProfiles() {
        return applicationProfiles;
    }

    public void setApplicationProfiles(Collection<ACIReference> applicationProfiles) {
        this.applicationProfiles = applicationProfiles;
    }

    public Collection<ACIReference> getBridgeDomains() {
        return bridgeDomains;
    }

    public void setBridgeDomains(Collection<ACIReference> bridgeDomains) {
        this.bridgeDomains = bridgeDomains;
    }

    public Collection<ACIReference> getContexts() {
        return contexts;
    }

    public void setContexts(Collection<ACIReference> contexts) {
        this.contexts = contexts;
    }

    public ACIReference getFabric() {
        return fabric;
    }

    public void setFabric(ACIReference fabric) {
        this.fabric = fabric;
    }
}
