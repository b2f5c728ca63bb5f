package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudEnterprise {
    private Set<Reference> profiles = new HashSet<>();
    private Set<Reference> segments = new HashSet<>();
    private String vendorId;

    public Set<Reference> getProfiles() {
        return profiles;
    }

    public void setProfiles(Set<Reference> profiles) {
        this.profiles = profiles;
    }

    public Set<Reference> getSegments() {
        return segments;
    }

    public void setSegments(Set<Reference> segments) {
        this.segments = segments;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
