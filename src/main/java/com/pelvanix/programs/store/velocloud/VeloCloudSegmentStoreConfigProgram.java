/*
 * Turns one VeloCloud network segment record into a stored segment entity linked to its manager
 * and enterprise. transform parses the record's JSON and fetches or creates the segment by a GUID
 * built from the entity id, manager id and segment type. It copies the segment fields onto the
 * entity and returns it as a one-element list; any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.velocloud;

import com.velocloud.client.model.EnterpriseGetEnterpriseNetworkSegmentsResultItem;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudSegment;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.Collections;
import java.util.List;

public class VeloCloudSegmentStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

    /**
     * Base transform method.
     * @param newObj - New state of entity
     * @param customerId - customer id
     * @param sdms - associated sdms in same batch
     * @return List<IEntity> - transformed entities.
     */
    @Override
    protected List<IEntity> transform(final BaseCoreEntity newObj, final int customerId,
                                      final List<SelfDescribingMessageDO> sdms) {
        final BaseEntity veloCloudEntity = newObj.getVendorObject();
        final String managerId = veloCloudEntity.getManagerId ();
        final String segmentUId = veloCloudEntity.getEntityId();
        logger.info("Transform segmentId {} for managerId {} and customerId {}", segmentUId, managerId, customerId);

        try {
            final EnterpriseGetEnterpriseNetworkSegmentsResultItem segmentConfig = VeloCloudObjectConverter
                    .getInstance().readValue(veloCloudEntity.getEntityData(),
                            EnterpriseGetEnterpriseNetworkSegmentsResultItem.class);
            final VeloCloudSegment segmentEntity = (VeloCloudSegment) sessionUtils.getOrCreateObject(customerId,
                    GuidUtils.getVeloCloudEntityGuid(
                            veloCloudEntity.getEntityId(), managerId, ObjectType.VELOCLOUD_SEGMENT),
                    ObjectType.VELOCLOUD_SEGMENT, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            segmentEntity.setManager(getManagerRef(newObj, customerId));
            // The vendor id is parsed out of segmentUId by VeloCloudUtils.getSegmentId, not taken
            // from the parsed configuration, and is stored in its string form.
            segmentEntity.setVendorId(String.valueOf(VeloCloudUtils.getSegmentId(segmentUId)));
            segmentEntity.setName(segmentConfig.getName());
            segmentEntity.setId(segmentUId);
            segmentEntity.setLogicalId(segmentConfig.getLogicalId());
            segmentEntity.setDescription(segmentConfig.getDescription());
            segmentEntity.setProfileCount(segmentConfig.getProfileCount());
            segmentEntity.setType(segmentConfig.getType());
            // Here the enterprise id is read straight from the configuration. If getEnterpriseId
            // returns null, toString throws inside the try and the call ends in a
            // RuntimeException.
            segmentEntity.setEnterprise(sessionUtils.createRef(customerId,
                    GuidUtils.getVeloCloudEntityGuid(segmentConfig.getEnterpriseId().toString(), managerId,
                            ObjectType.VELOCLOUD_ENTERPRISE), ObjectType.VELOCLOUD_ENTERPRISE));

            logger.info("Transformed segmentId {} for managerId {} and customerId {}", segmentUId, managerId, customerId);
            return Collections.singletonList(segmentEntity);
        } catch (Exception e) {
            logger.error("Error transforming segmentId {} for managerId {} and customerId {}",
                    segmentUId, managerId, customerId, e);
            // The error is logged with the segment, manager and customer ids and rethrown with the
            // original as its cause, so no list is returned for a bad record.
            throw new RuntimeException(e);
        }
    }
}
