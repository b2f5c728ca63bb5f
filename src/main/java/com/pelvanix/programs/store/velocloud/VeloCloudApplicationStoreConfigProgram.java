/*
 * Decodes a Base64-encoded protobuf batch of VeloCloud application records held on a vendor entity
 * and turns each usable record into a VeloCloud destination service for the customer. The
 * inherited transform hook reads the manager id and payload from the vendor object. It fetches or
 * creates each service by a GUID built from the enterprise id, app id and manager id. It then sets
 * references to the manager, the enterprise and, when present, an L7 application category. Records
 * lacking an app id or enterprise id are logged and skipped, while any exception fails the whole
 * batch.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.dp.velocloud.VeloCloudAppData;
import com.pelvanix.dp.velocloud.VeloCloudBatchedAppData;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudDestinationService;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Parse application data from VeloCloud.
 */
public class VeloCloudApplicationStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        BaseEntity veloCloudEntity = newObj.getVendorObject();
        String managerId = veloCloudEntity.getManagerId();
        logger.info("Transform velocloud applications data for managerId: {} and "
                + "customerId: {}", managerId, customerId);
        try {
            // The entity data is Base64 text and decoding it yields the protobuf bytes; malformed
            // text or bytes throw here, and the catch below rethrows them.
            VeloCloudBatchedAppData vendorData = VeloCloudBatchedAppData.
                    parseFrom(Base64.getDecoder().decode(veloCloudEntity.getEntityData()));
            // A batch with no records yields an empty list, not an error.
            if (null == vendorData || vendorData.getAppDataList().isEmpty()) {
                return Collections.emptyList();
            }

            List<IEntity> retEntityList = new ArrayList<>();
            for (VeloCloudAppData appData : vendorData.getAppDataList()) {
                // Both ids feed the object GUID and the enterprise reference, and the has checks
                // tell an unset protobuf field apart from a zero value.
                if (appData.hasAppId() && appData.hasEnterpriseId()) {
                    String appEntityId = VeloCloudUtils.getEnterpriseEntityId(
                            String.valueOf(appData.getEnterpriseId()), String.valueOf(appData.getAppId()));
                    // Looks up the stored object for this GUID or creates one, keyed on the
                    // canonical property; the cast holds because the requested type is
                    // VELOCLOUD_DESTINATION_SERVICE.
                    VeloCloudDestinationService destinationService = (VeloCloudDestinationService)
                            sessionUtils.getOrCreateObject(customerId,
                                    GuidUtils.getVeloCloudEntityGuid(appEntityId, managerId,
                                    ObjectType.VELOCLOUD_DESTINATION_SERVICE),
                                    ObjectType.VELOCLOUD_DESTINATION_SERVICE,
                                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
                    destinationService.setId(appData.getAppId());
                    if (appData.hasAppName()) {
                        destinationService.setName(appData.getAppName());
                    }
                    destinationService.setManager(getManagerRef(newObj, customerId));
                    // The same app id is kept twice, numerically through setId and as a decimal
                    // string as the vendor id, e.g. app 70 gives vendor id "70".
                    destinationService.setVendorId(String.valueOf(appData.getAppId()));

                    if (appData.hasDescription()) {
                        destinationService.setDescription(appData.getDescription());
                    }

                    // The category GUID is built like the service's own, from the enterprise id
                    // with the service class id in place of the app id; with no service class id,
                    // an existing category is left unchanged.
                    if (appData.hasServiceClassId()) {
                        destinationService.setCategory(sessionUtils
                                .createRef(customerId,
                                        GuidUtils
                                                .getVeloCloudEntityGuid(
                                                        VeloCloudUtils.getEnterpriseEntityId(
                                                                String.valueOf(appData.getEnterpriseId()),
                                                                String.valueOf(appData.getServiceClassId())),
                                                        managerId, ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY),
                                        ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY));
                    }

                    // The enterprise reference uses the bare enterprise id, not the
                    // enterprise-scoped form used for the service and the category.
                    destinationService.setEnterprise(sessionUtils.createRef(customerId,
                            GuidUtils.getVeloCloudEntityGuid(String.valueOf(appData.getEnterpriseId()), managerId,
                                    ObjectType.VELOCLOUD_ENTERPRISE), ObjectType.VELOCLOUD_ENTERPRISE));
                    logger.info("Transformed velocloud application: {} for managerId: {} and "
                            + "customerId: {}", appEntityId, managerId, customerId);
                    retEntityList.add(destinationService);
                } else {
                    // The skipped record's ids are not logged, and the loop moves on to the next
                    // record.
                    logger.error("Received incomplete VeloCloud app data for managerId: {} and "
                            + "customerId: {}", managerId, customerId);
                }
            }
            return retEntityList;
        } catch (Exception e) {
            // Any failure, including a failed decode or cast, drops the entire batch: entities
            // built so far are discarded and the error is rethrown unchecked.
            logger.error("Error transforming velocloud applications data for managerId: {} and "
                    + "customerId: {}", managerId, customerId, e);
            throw new RuntimeException(e);
        }
    }
}
