/*
 * Holds the inventory lookup service behind IConfigServices. The setter stores it and the getter
 * returns that same instance, which stays null until the setter has been called.
 */
package com.pelvanix.programs.common;

import com.pelvanix.model.core.system.IConfigServices;
import com.pelvanix.model.core.system.IInventoryLookupService;

public class ConfigServices implements IConfigServices
{
    private IInventoryLookupService inventoryLookupService;

    public void setInventoryLookupService( IInventoryLookupService inventoryLookupService )
    {
        this.inventoryLookupService = inventoryLookupService;
    }

    @Override
    public IInventoryLookupService getInventoryLookupService()
    {
        return inventoryLookupService;
    }
}
