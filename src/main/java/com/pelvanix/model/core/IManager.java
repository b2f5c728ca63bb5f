package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a i manager offers.
 */
public interface IManager extends IEntity {
    Set<Reference> getInventorySet();
}
