package com.pelvanix.model.core.system;

/**
 * What a iinventory lookup service offers.
 */
public interface IInventoryLookupService {
}
