/*
 * Maps one raw AWS availability-zone record onto its data object in place. map reads the vendor
 * entity's serialized data, pulls out the AvailabilityZone, and copies its fields onto the data
 * object held by the same core entity. It also sets a GUID built from the account and zone name,
 * and a reference to the account's manager. Construction only hands the core entity, session,
 * customer and executor to AbstractAWSMapper; all work happens in map.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSAvailabilityZone;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSAvailabilityZoneEntity;
import com.pelvanix.model.aws.ec2.core.AWSAvailabilityZoneExtended;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.ec2.mapper.AbstractAWSMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class AWSAvailabilityZoneMapper extends AbstractAWSMapper<AWSAvailabilityZoneEntity> {
    public AWSAvailabilityZoneMapper(
            AWSAvailabilityZoneEntity coreObj,
            ISession session,
            int customerId,
            ListeningExecutorService executor,
            List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {}", coreObj.getObjectGuid(), coreObj.getEntityType());
        AWSEntity vendorObj = (AWSEntity) coreObj.getVendorObject();
        AWSAvailabilityZone dataObj = (AWSAvailabilityZone) coreObj.getDataObject();

        try {
            AWSAvailabilityZoneExtended awsAvailabilityZoneExtended = AWSUtils.getAWSAvailabilityZone(vendorObj.getEntityData());
            AvailabilityZone az = awsAvailabilityZoneExtended.getAvailabilityZone();

            dataObj.setVendorId(az.getZoneName());
            dataObj.setRegionName(az.getRegionName());
            dataObj.setState(az.getState());
            dataObj.setZoneName(az.getZoneName());
            dataObj.setName(az.getZoneName());

            String accountId = vendorObj.getAccountId();
            // The GUID depends only on account id, object type and zone name, so the same zone
            // seen again in one account gets the same GUID.
            dataObj.setObjectGuid(AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_AVAILABILITY_ZONE, az.getZoneName()));
            dataObj.setAssetIdentifier(az.getZoneName());
            // Passing null as the name yields one account-level manager GUID, shared by every zone
            // of that account.
            dataObj.setManager(sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null), ObjectType.AWS_ACCOUNT_MANAGER));
        } catch (Exception e) {
            // Checked exceptions are wrapped in a RuntimeException; runtime exceptions and errors
            // are rethrown unchanged.
            throw Throwables.propagate(e);
        }
    }

}
