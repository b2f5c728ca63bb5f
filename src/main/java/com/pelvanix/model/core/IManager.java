package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a imanager offers.
 */
public interface IManager extends IEntity {
    Set<Reference> getInventorySet();
}
