/*
 * Problem event on BaseProblem that holds a list of nic references.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: LB service node multiple nic found event.
 */
public class LBServiceNodeMultipleNicFoundEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.LBServiceNodeMultipleNicFoundEvent";

    /**
     * An ArrayList, so entries keep the order they were added in, and the same reference may
     * appear more than once.
     */
    private List<Reference> nics = new ArrayList<>();

    public List<Reference> getNics() {
        return nics;
    }

    public void setNics(List<Reference> nics) {
        this.nics = nics;
    }
}
