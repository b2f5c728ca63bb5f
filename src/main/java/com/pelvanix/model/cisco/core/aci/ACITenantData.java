/*
 * Ties a tenant to its fabric through one Reference, and to its application profiles, bridge
 * domains and VRFs through sets of References. Profiles point back at the tenant through
 * ACIApplicationProfileData.tenant, but the two directions are stored separately. Adding a profile
 * here does not set its tenant, and setting a tenant does not add the profile here.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACITenantData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACITenantData.config";
    /**
     * All three sets start empty and unordered; a setter given null leaves the field null.
     */
    private Set<Reference> applicationProfiles = new HashSet<>();
    private Set<Reference> bridgeDomains = new HashSet<>();
    private Reference fabric;
    private Set<Reference> vrfs = new HashSet<>();

    public Set<Reference> getApplicationProfiles() {
        return applicationProfiles;
    }

    public void setApplicationProfiles(Set<Reference> applicationProfiles) {
        this.applicationProfiles = applicationProfiles;
    }

    public Set<Reference> getBridgeDomains() {
        return bridgeDomains;
    }

    public void setBridgeDomains(Set<Reference> bridgeDomains) {
        this.bridgeDomains = bridgeDomains;
    }

    public Reference getFabric() {
        return fabric;
    }

    public void setFabric(Reference fabric) {
        this.fabric = fabric;
    }

    public Set<Reference> getVrfs() {
        return vrfs;
    }

    public void setVrfs(Set<Reference> vrfs) {
        this.vrfs = vrfs;
    }
}
