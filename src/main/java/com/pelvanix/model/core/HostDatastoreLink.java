package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entity: host datastore link.
 */
public class HostDatastoreLink extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostDatastoreLink.config";

    private List<Reference> linkEntities = new ArrayList<>();

    /**
     * @return the two entities the link joins, in the order they were set
     */
    public List<Reference> getLinkEntities() {
        return linkEntities;
    }

    /**
     * Sets the two entities the link joins.
     */
    public void setLinkEntities(Reference from, Reference to) {
        this.linkEntities = new ArrayList<>(Arrays.asList(from, to));
    }
}
