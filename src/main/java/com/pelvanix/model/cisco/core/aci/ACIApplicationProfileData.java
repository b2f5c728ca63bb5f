/*
 * Links an application profile to its owning tenant and its EPGs through References; ACITenantData
 * keeps its own set of profiles, and nothing here updates that side when tenant or epgs change.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACIApplicationProfileData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACIApplicationProfileData.config";
    private Set<Reference> epgs = new HashSet<>();
    private Reference tenant;

    public Set<Reference> getEpgs() {
        return epgs;
    }

    public void setEpgs(Set<Reference> epgs) {
        this.epgs = epgs;
    }

    public Reference getTenant() {
        return tenant;
    }

    public void setTenant(Reference tenant) {
        this.tenant = tenant;
    }
}
