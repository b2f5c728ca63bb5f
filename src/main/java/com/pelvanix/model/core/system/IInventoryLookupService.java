package com.pelvanix.model.core.system;

/**
 * What a i inventory lookup service offers.
 */
public interface IInventoryLookupService {
}
