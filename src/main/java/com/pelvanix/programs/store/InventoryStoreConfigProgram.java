/*
 * Turns a collector-reported InventoryEntity into one InventoryData entity, which transform
 * returns; shouldStoreVendorEntity returns false and storeVendorEntity is empty. The reported type
 * is looked up in ModelConstants.inventoryMessageObjectType. The left side of that pair is the
 * member object type and the right side is the manager's type name, and getManagerRef and
 * transform both read it.
 */
package com.pelvanix.programs.store;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Inventory;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.InventoryEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.GuidCreator;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stores a manager's inventory of one type as the collector reports it (an InventoryEntity: the
 * manager, the inventory type of ModelConstants.inventoryMessageObjectType and the ids of the
 * members): the manager's inventory object "Inventory:&lt;type&gt;:&lt;manager&gt;" of type
 * &lt;member type&gt;_INVENTORY, which the manager store programs reference, with the model keys
 * of its members, whose guids GuidCreator builds by manager type.
 */
public class InventoryStoreConfigProgram extends GenericStoreConfigProgram<Inventory> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected Reference getManagerRef(Inventory newObj, int customerId) {
        InventoryEntity vendorObject = newObj.getVendorObject();
        // The manager is found by the hostname part of the reported manager id together with its
        // type name. transform repeats this lookup through getManagerRef rather than reusing a
        // stored value.
        return ProgramUtils.createRef(configStore, customerId, CommonUtils.extractHostname(vendorObject.getManagerId()),
                ModelConstants.inventoryMessageObjectType.get(vendorObject.getType()).getRight(),
                BaseCoreEntity.PropertyName._canonical.name());
    }

    @Override
    protected void storeVendorEntity(Inventory entity, String propertyName, long timestamp, ConfigKey key) {
    }

    @Override
    protected List<IEntity> transform(Inventory newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        InventoryEntity vendorObject = newObj.getVendorObject();
        Pair<ObjectType, String> types = ModelConstants.inventoryMessageObjectType.get(vendorObject.getType());
        // The manager type name is mapped to its numeric object type, which GuidCreator uses to
        // choose how the member guids are built.
        ObjectType managerType = ObjectType.forNumber(ModelObjectMapper.mapObjectType(types.getRight()));
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        Reference managerRef = getManagerRef(newObj, customerId);

        InventoryData inventoryData = new InventoryData();
        // getOrCreateModelKey returns the key already held for this guid when there is one, so
        // each new report is stored under the same inventory object rather than a new one.
        inventoryData.setModelKey(sessionUtils.getOrCreateModelKey(customerId, newObj.getObjectGuid(),
                dataModel.getInventoryType(types.getLeft())));
        inventoryData.setObjectGuid(newObj.getObjectGuid());
        inventoryData.setManager(managerRef);
        inventoryData.setEntityType(InventoryData.createEntityType(types.getLeft()));
        // The protobuf Inventory is fully qualified because the core Inventory class is imported
        // under the same simple name.
        com.pelvanix.model.protobufs.Inventory.Builder inventory = com.pelvanix.model.protobufs.Inventory.newBuilder()
                .setModelKey(inventoryData.getModelKey().getKey()).setManagerKey(managerRef.getModelKey().getKey());
        for (String moid : vendorObject.getMoidsList()) {
            // Each moid becomes a pair of a member guid and an object type. Its model key is
            // reserved below if none exists yet, so a member can be listed before its own entity
            // is stored.
            Pair<String, ObjectType> member = GuidCreator.createGuidForInventory(types.getLeft(), moid, managerType, null,
                    managerId, vendorObject.getType());
            inventory.addMemberModelKey(sessionUtils.getOrCreateModelKey(customerId, member.getLeft(), member.getRight()).getKey());
        }
        inventoryData.setInventory(inventory.build());
        // Only the InventoryData is returned for storing.
        return Collections.singletonList(inventoryData);
    }

    @Override
    protected Inventory createCoreEntityInstance() {
        return new Inventory();
    }

    @Override
    protected String getVendorType() {
        return null;
    }
}
