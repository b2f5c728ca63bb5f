package com.pelvanix.model.core.events;

import com.pelvanix.model.core.PropertyBag;

/**
 * Event: awsentity limit event.
 */
public class AWSEntityLimitEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AWSEntityLimitEvent";
    private PropertyBag propertyBag;


    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }
}
