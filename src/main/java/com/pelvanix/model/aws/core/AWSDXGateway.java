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
    private int asn;
    private String state;

    public Set<Reference> getAssociations() {
        return associations;
    }

    public void setAssociations(Set<Reference> associations) {
        this.associations = associations;
    }

    public int getAsn() {
        return asn;
    }

    public void setAsn(int asn) {
        this.asn = asn;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
