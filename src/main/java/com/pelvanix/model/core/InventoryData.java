package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;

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

    /** Entity types of inventories start with this, followed by the object type of their members. */
    public static final String INVENTORY_ENTITY_TYPE_PREFIX = "com.pelvanix.model.core.InventoryData.";

    /** The entity type of this inventory, naming the object type of its members. */
    @JsonProperty("entityType")
    private String entityType;

    /**
     * @return the entity type of an inventory whose members are of the object type, e.g.
     *         "com.pelvanix.model.core.InventoryData.PAN_FIREWALL"
     */
    public static String createEntityType(ObjectType memberObjectType) {
        return INVENTORY_ENTITY_TYPE_PREFIX + memberObjectType.name();
    }

    @JsonProperty("entityType")
    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /** @return the entity type set for the inventory's members, else the one registered for the class */
    @Override
    public String getEntityType() {
        return entityType != null ? entityType : super.getEntityType();
    }
}
