package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.protobufs.Inventory;

/**
 * Entity: inventory data. The inventory (a manager and the model keys of its members) is a
 * protobuf message; in JSON it is kept as its serialized bytes.
 */
public class InventoryData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InventoryData.config";

    private Inventory inventory;

    @JsonIgnore
    public Inventory getInventory() {
        return inventory;
    }

    @JsonIgnore
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @JsonProperty("inventory")
    byte[] getInventoryBytes() {
        return inventory == null ? null : inventory.toByteArray();
    }

    @JsonProperty("inventory")
    void setInventoryBytes(byte[] bytes) throws InvalidProtocolBufferException {
        this.inventory = bytes == null ? null : Inventory.parseFrom(bytes);
    }
}
