/*
 * Event that records which references joined or left one entity, using insertion-ordered sets that
 * drop duplicates. It has two pairs of sets, added/addeds and deleted/deleteds, and each set is a
 * separate object.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Event: membership change event.
 */
public class MembershipChangeEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.MembershipChangeEvent";

    private Set<Reference> added = new LinkedHashSet<>();
    /**
     * Separate from added. The adders below write only to added and deleted, so addeds and
     * deleteds change only through their setters or getters.
     */
    private Set<Reference> addeds = new LinkedHashSet<>();
    private Set<Reference> deleted = new LinkedHashSet<>();
    private Set<Reference> deleteds = new LinkedHashSet<>();
    private Reference entity;

    public Set<Reference> getAdded() {
        return added;
    }

    public void setAdded(Set<Reference> added) {
        this.added = added;
    }

    public Set<Reference> getAddeds() {
        return addeds;
    }

    public void setAddeds(Set<Reference> addeds) {
        this.addeds = addeds;
    }

    public Set<Reference> getDeleted() {
        return deleted;
    }

    public void setDeleted(Set<Reference> deleted) {
        this.deleted = deleted;
    }

    public Set<Reference> getDeleteds() {
        return deleteds;
    }

    public void setDeleteds(Set<Reference> deleteds) {
        this.deleteds = deleteds;
    }

    public Reference getEntity() {
        return entity;
    }

    public void setEntity(Reference entity) {
        this.entity = entity;
    }

    /**
     * Goes through getAdded, so after setAdded it adds to the set passed there; if that set is
     * null, it throws NullPointerException.
     */
    public void addAdded(Reference value) {
        getAdded().add(value);
    }

    public void addDeleted(Reference value) {
        getDeleted().add(value);
    }
}
