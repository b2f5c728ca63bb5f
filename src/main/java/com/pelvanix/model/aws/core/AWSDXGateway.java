/*
 * Data holder for a direct connect gateway: a set of references to its associations, its ASN and a
 * state string.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSDXGateway extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSDXGateway.config";
    private Set<Reference> associations = new HashSet<>();
    /**
     * Held as a long because a 4-byte ASN can reach 4294967295, which is too large for an int; it
     * is 0 until set.
     */
    private long asn;
    private String state;

    public Set<Reference> getAssociations() {
        return associations;
    }

    public void setAssociations(Set<Reference> associations) {
        this.associations = associations;
    }

    public long getAsn() {
        return asn;
    }

    public void setAsn(long asn) {
        this.asn = asn;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
