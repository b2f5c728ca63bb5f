/*
 * Builds canonical references to the inventory objects of a manager. Given a manager type, it
 * looks up that type's set of (string key, object type) pairs. For each pair it derives an
 * inventory GUID from the key and the manager id, resolves the inventory object type through the
 * data model, and gets or allocates an object id in the config store. It then wraps the resulting
 * model key in a canonical reference.
 */
package com.pelvanix.programs.store;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  this class is used for mapping a manager object to references of its inventory objects
 */
public class ManagerInventoryMapper {

    private ConfigStore configStore;
    private DataModel dataModel;


    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.mapper." + this.getClass().getSimpleName());

    public ManagerInventoryMapper(ConfigStore configStore, DataModel dataModel) {
        this.configStore = configStore;
        this.dataModel = dataModel;

    }

    public Set<Reference> map(int customerId, ObjectType mgrObjType, String managerId) {
        logger.info("In map inventorySet for manager type {}", mgrObjType);
        // If the manager type has no entry, null is passed on, the loop below fails inside its try
        // block, and an empty set comes back.
        return map(customerId, ModelConstants.inventoryTypesReverseMap.get(mgrObjType), managerId);
    }

    public Set<Reference> map(int customerId, Set<Pair<String, ObjectType>> inventoryTypeSet, String managerId) {
        String inventoryGuid;
        Set<Reference> inventorySet = new HashSet<>();
        try {
            // Uses getOrCreateObjectId, so mapping can allocate ids for inventory GUIDs not yet
            // stored. Duplicate references collapse in the set, as far as Reference equality
            // allows.
            for (Pair<String, ObjectType> inventoryType : inventoryTypeSet) {
                inventoryGuid = ModelUtils.getInventoryGuid(inventoryType.getKey(), managerId);
                ObjectType inventoryObjType = dataModel.getInventoryType(inventoryType.getValue());

                Long inventoryId = configStore.getOrCreateObjectId(customerId, inventoryGuid).get();

                ModelKey inventoryMK = ModelKey.create(customerId, inventoryObjType.getNumber(), inventoryId);
                inventorySet.add(Reference.createRef(inventoryMK, inventoryGuid, BaseCoreEntity.PropertyName._canonical.name()));

                logger.info("Added inventory reference of type: {}, in manager: {}", inventoryObjType, managerId);
            }
        } catch (Exception e) {
            // Any failure stops the loop and is only logged, so the caller gets the references
            // built before it and cannot tell a partial result from a full one.
            logger.error("Error in creating inventory references for manager: {},  Exception: ", managerId, e);
        }

        return inventorySet;
    }

}
