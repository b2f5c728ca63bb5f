/*
 * Turns one VeloCloud manager record into a stored manager entity for a customer. It fetches or
 * creates the canonical manager object under a GUID built from the entity id and manager id. The
 * host name taken from the entity id fills the name, FQDN and vendor id, and the enterprise
 * references are set from the record's "Enterprise" associations. The entity is returned as a
 * one-element list, and failures are logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudManager;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.Collections;
import java.util.List;

public class VeloCloudManagerStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {
    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        final BaseEntity veloCloudEntity = newObj.getVendorObject();
        final String managerId = veloCloudEntity.getManagerId();
        final String entityId = veloCloudEntity.getEntityId();
        logger.info("Transform {} for managerId {} and customerId {}", entityId, managerId, customerId);
        try {
            VeloCloudManager managerEntity = (VeloCloudManager) sessionUtils.getOrCreateObject(customerId,
                    GuidUtils.getVeloCloudEntityGuid(entityId, managerId, ObjectType.VELOCLOUD_MANAGER),
                    ObjectType.VELOCLOUD_MANAGER, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            // The single host name from CommonUtils.extractHostname feeds all three identity
            // fields below.
            String hostName = CommonUtils.extractHostname(entityId);
            managerEntity.setName(hostName);
            managerEntity.setFqdn(hostName);
            managerEntity.setVendorId(hostName);
            // The enterprise references are built by the base class from the record's "Enterprise"
            // associations, each keyed as a VeloCloud enterprise under this manager id.
            managerEntity.setEnterprises(getAssociatedEntityReferenceSet(veloCloudEntity, customerId, "Enterprise", managerId, ObjectType.VELOCLOUD_ENTERPRISE));
            logger.info("Transformed {} for managerId {} and customerId {}", entityId, managerId, customerId);
            return Collections.singletonList(managerEntity);
        } catch (Exception e) {
            logger.error("Error transforming {} for managerId {} and customerId {}", entityId, managerId, customerId, e);
            // Rethrowing unchecked gives the caller the failure instead of an empty list.
            throw new RuntimeException(e);
        }
    }
}
