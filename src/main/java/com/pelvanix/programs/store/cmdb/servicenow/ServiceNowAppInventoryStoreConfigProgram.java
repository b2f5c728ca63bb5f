/*
 * Replaces a ServiceNow manager's application inventory with the list of application sys ids
 * carried in one payload. transform parses the payload's JSON data into a ServiceNowAppsInventory,
 * loads the canonical manager for the payload's manager GUID as of sdmTime, and maps each app id
 * to a SNOW_ENTITY reference through convertVendorIdToReference. The updated manager is returned
 * as the sole entity for the base class to store. If the manager is not found, an empty list is
 * returned and nothing is stored for that payload.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAppsInventory;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class ServiceNowAppInventoryStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

    @Override
    protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {

        logger.info("Going to store app inventory sysid: {} customerId: {} currentTime: {}",
                newObj.getVendorObject().getVendorId(), customerId, sdmTime);

        List<IEntity> resultEntityList = new ArrayList<>();

        GenericServiceNowEntity genericEntity = newObj.getVendorObject();

        try {
            ServiceNowAppsInventory.Builder inventoryBuilder = ServiceNowAppsInventory.newBuilder();
            // Malformed JSON makes merge throw, which the catch below rethrows unchecked, so the
            // base class fails the whole input message.
            JsonFormat.merge(genericEntity.getData(), inventoryBuilder);
            final ServiceNowAppsInventory inventory = inventoryBuilder.build();

            String managerGuid = getManagerGuid(genericEntity.getManagerId());
            Optional<ServiceNowManager> managerEntityOptional =
                    (Optional<ServiceNowManager>) ConfigStoreUtils.retrieveObject(customerId, configStore,
                            managerGuid, "com.pelvanix.model.core.ServiceNowManager.config",
                            BaseCoreEntity.PropertyName._canonical.name(), ServiceNowManager.class, sdmTime);
            if(!managerEntityOptional.isPresent()) {
                logger.warn("Ignoring App inventory because manager entity {} not found", managerGuid);
                return resultEntityList;
            }

            ServiceNowManager managerEntity = managerEntityOptional.get();
            // E.g. a stored inventory of apps a and b, given a payload listing b and c, ends up
            // holding b and c.
            if(managerEntity != null) {
                // Replaces the whole inventory set. Ids that fail to resolve fail the whole
                // input, and duplicates collapse.
                managerEntity.setApplicationInventory(inventory.getSnowAppList().stream()
                        .map(e -> convertVendorIdToReference(e, managerEntity))
                        .collect(Collectors.toSet()));
                resultEntityList.add(managerEntity);
            } else {
                logger.info("Ignoring App inventory because manager entity {} is null", managerGuid);
            }
            return resultEntityList;
        } catch (Exception e) {
            logger.error("Error in storing ServiceNow entity: {}", e);
            throw Throwables.propagate(e);
        }
    }

    private Reference convertVendorIdToReference(String vendorId, ServiceNowManager manager) {
        // The GUID is built with the manager's vendor id in the manager-id slot, the same scheme
        // the base class uses for ServiceNow entity GUIDs.
        String appGuid = BaseServiceNowEntityStoreConfigProgram.getObjectGuid(manager.getVendorId(), vendorId);
        // The customer id comes from the manager's model key, so the manager must already carry
        // one.
        int customerId = manager.getModelKey().getCustomerId();

        try {
            // A new object id is allocated when the GUID is new, so a reference can point at an
            // application that has no stored entity yet; the status part of the returned pair is
            // ignored.
            Long snowEntityId = configStore.getOrCreateObjectIdWithStatus(customerId, appGuid).get().getLeft();
            return Reference.createRef(ModelKey.create(customerId, ObjectType.SNOW_ENTITY.getNumber(), snowEntityId),
                    "");
        }  catch (Exception e) {
            logger.error("Error creating reference for: {}, in app inventory error: {}", appGuid, e.getStackTrace());
            throw Throwables.propagate(e);
        }
    }
}
