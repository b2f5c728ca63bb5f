/*
 * Holds an enterprise as sets of references to its profiles and segments, its address and contact
 * details, and a string id, each field read and replaced through its own accessor.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.ContactDetail;
import com.pelvanix.model.core.AddressDetail;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudEnterprise extends BaseDataEntity {
    /**
     * Both sets start empty, so a new enterprise reports no profiles or segments instead of null;
     * the setters keep the caller's set itself, so edits to it show here.
     */
    private Set<Reference> profiles = new HashSet<>();
    private Set<Reference> segments = new HashSet<>();
    /**
     * Address and contact details stay null until set.
     */
    private AddressDetail addressDetail;
    private ContactDetail contactDetail;
    private String id;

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

    public AddressDetail getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(AddressDetail addressDetail) {
        this.addressDetail = addressDetail;
    }

    public ContactDetail getContactDetail() {
        return contactDetail;
    }

    public void setContactDetail(ContactDetail contactDetail) {
        this.contactDetail = contactDetail;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
