/*
 * Event that holds six independent values: lists of ifcs, ifcOwners, managers, mtus and
 * expectedMtus, plus one key entity reference. The lists start empty and each has its own setter.
 * Nothing here keeps the lists the same length, or lines up an entry in one list with the same
 * index in another.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: MTU mismatch event.
 */
public class MTUMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.MTUMismatchEvent";

    /**
     * Integer lists hold boxed values, so an ArrayList entry here may be null.
     */
    private List<Integer> expectedMtus = new ArrayList<>();
    private List<Reference> ifcOwners = new ArrayList<>();
    private List<Reference> ifcs = new ArrayList<>();
    /**
     * A single reference, null until setKeyEntity is called.
     */
    private Reference keyEntity;
    private List<Reference> managers = new ArrayList<>();
    private List<Integer> mtus = new ArrayList<>();

    public List<Integer> getExpectedMtus() {
        return expectedMtus;
    }

    public void setExpectedMtus(List<Integer> expectedMtus) {
        this.expectedMtus = expectedMtus;
    }

    public List<Reference> getIfcOwners() {
        return ifcOwners;
    }

    public void setIfcOwners(List<Reference> ifcOwners) {
        this.ifcOwners = ifcOwners;
    }

    public List<Reference> getIfcs() {
        return ifcs;
    }

    public void setIfcs(List<Reference> ifcs) {
        this.ifcs = ifcs;
    }

    public Reference getKeyEntity() {
        return keyEntity;
    }

    public void setKeyEntity(Reference keyEntity) {
        this.keyEntity = keyEntity;
    }

    public List<Reference> getManagers() {
        return managers;
    }

    public void setManagers(List<Reference> managers) {
        this.managers = managers;
    }

    public List<Integer> getMtus() {
        return mtus;
    }

    public void setMtus(List<Integer> mtus) {
        this.mtus = mtus;
    }
}
