package com.pelvanix.model.core.events;

import com.pelvanix.model.core.PropertyBag;

/**
 * Event: base problem.
 */
public class BaseProblem extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.BaseProblem";

    /** The vendor's extra key-values of the problem. */
    private PropertyBag bag;

    public PropertyBag getBag() {
        return bag;
    }

    public void setBag(PropertyBag bag) {
        this.bag = bag;
    }
}
