/*
 * Holds a site as a string id, address and contact details, and the set of references to its
 * edges.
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
public class VeloCloudSite extends BaseDataEntity {
    /**
     * Starts as an empty set, so a new site reports no edges rather than null; the setter keeps
     * the caller's set itself, and HashSet gives no iteration order.
     */
    private Set<Reference> edges = new HashSet<>();
    private String id;
    private AddressDetail addressDetail;
    private ContactDetail contactDetail;

    public Set<Reference> getEdges() {
        return edges;
    }

    public void setEdges(Set<Reference> edges) {
        this.edges = edges;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
