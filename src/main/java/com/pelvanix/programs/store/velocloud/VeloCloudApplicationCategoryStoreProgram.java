/*
 * Turns a VeloCloud vendor entity holding an encoded application category into a
 * VeloCloudL7ApplicationCategory model object for one customer. The entity data is Base64-decoded
 * and parsed as VeloCloudAppCategoryData, then the matching model object is fetched or created by
 * guid and filled with id, name, vendor id, manager and enterprise references. The result is a
 * single-element list.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.dp.velocloud.VeloCloudAppCategoryData;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudL7ApplicationCategory;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class VeloCloudApplicationCategoryStoreProgram extends BaseVeloCloudStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        BaseEntity veloCloudEntity = newObj.getVendorObject();
        String managerId = veloCloudEntity.getManagerId();
        String enterpriseEntityId = veloCloudEntity.getEntityId();
        logger.info("Transform velocloud l7 application category: {} for managerId: {} and customerId: {}", enterpriseEntityId,
                managerId, customerId);
        try {
            // The entity data must be Base64 text of a VeloCloudAppCategoryData protobuf; bad
            // Base64 or bytes fall into the catch below.
            VeloCloudAppCategoryData vendorData = VeloCloudAppCategoryData
                    .parseFrom(Base64.getDecoder().decode(veloCloudEntity.getEntityData()));
            // The guid is built from the vendor entity id and manager id, so transforming the same
            // entity again reuses the same object.
            VeloCloudL7ApplicationCategory appCategory = (VeloCloudL7ApplicationCategory) sessionUtils.getOrCreateObject(customerId,
                    GuidUtils.getVeloCloudEntityGuid(enterpriseEntityId, managerId, ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY),
                    ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            appCategory.setId(vendorData.getId());
            appCategory.setName(vendorData.getName());
            appCategory.setManager(getManagerRef(newObj, customerId));
            // The numeric id is stored as text in the vendor id.
            appCategory.setVendorId(String.valueOf(vendorData.getId()));
            // The enterprise guid uses the enterprise id from the decoded data, not from the
            // vendor entity.
            appCategory.setEnterprise(sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(String.valueOf(vendorData.getEnterpriseId()), managerId,
                    ObjectType.VELOCLOUD_ENTERPRISE), ObjectType.VELOCLOUD_ENTERPRISE));
            logger.info("Transformed l7 application category: {} for managerId: {} and customerId: {}", enterpriseEntityId, managerId,
                    customerId);
            return Collections.singletonList(appCategory);
        } catch (Exception e) {
            logger.error("Error transforming l7 application category: {} for managerId: {} and customerId: {}", enterpriseEntityId, managerId,
                    customerId, e);
            throw new RuntimeException(e);
        }
    }
}
