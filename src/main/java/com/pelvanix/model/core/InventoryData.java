package com.pelvanix.model.core;

/**
 * Entity: inventory data.
 */
public class InventoryData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InventoryData.config";

    private String inventory;

    public String getInventory() {
        return inventory;
    }

    public void setInventory(String inventory) {
        this.inventory = inventory;
    }
}
