package com.pelvanix.model.core.system;

/**
 * What config services offer: the services that look up the config store.
 */
public interface IConfigServices {

    IInventoryLookupService getInventoryLookupService();
}
