package com.pelvanix.model.core.events;

/**
 * A manager segment association, as part of the model.
 */
public class ManagerSegmentAssociation {
}
