/*
 * Fills in the zone-specific steps of the shared AWS store program for availability zones. Mapping
 * is handed to AWSAvailabilityZoneMapper. Each record reuses its previously stored data object
 * when one exists, otherwise a fresh one. Storing is skipped when no GUID was assigned. The
 * manager reference is rebuilt from the vendor account id, the same way the mapper builds it.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSAvailabilityZone;
import com.pelvanix.model.aws.ec2.core.AWSAvailabilityZoneEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.BaseAWSStoreConfigProgram;

import java.util.List;

public class AWSAvailabilityZoneStoreConfigProgram extends BaseAWSStoreConfigProgram<AWSAvailabilityZoneEntity, AWSAvailabilityZone> {

    @Override
    protected void doMap(AWSAvailabilityZoneEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        AWSAvailabilityZoneMapper mapper = new AWSAvailabilityZoneMapper(obj, session, customerId, executor, sdms);
        mapper.map();
    }

    @Override
    protected AWSAvailabilityZone getOrCreateDataEntityInstance(AWSAvailabilityZoneEntity newObj, int customerId) {
        AWSAvailabilityZone obj = getOldDataObject(newObj, customerId, newObj.getEntityType());
        // Reusing the stored object keeps its existing fields. Mapping then overwrites only the
        // fields the mapper sets.
        return (obj != null) ? obj : new AWSAvailabilityZone();
    }

    @Override
    protected void storeManagerRef(AWSAvailabilityZoneEntity obj, int customerId) {
        Reference reference = getManagerRef(obj, customerId);
        // This replaces any manager already set on the data object, including the one set by the
        // mapper.
        logger.info("Storing AWS Availability Zone manager ref {} for {}", reference.getModelKey(), obj.getDataObject().getObjectGuid());
        obj.getDataObject().setManager(reference);
    }

    @Override
    protected boolean doStoreDataObject(AWSAvailabilityZoneEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The GUID comes from the mapper, so a null here means mapping assigned none. False is
        // returned without calling the base store.
        if (obj.getDataObject().getObjectGuid() == null)
            return false;
        return super.doStoreDataObject(obj, customerId, sdms);
    }

    @Override
    protected Reference getManagerRef(AWSAvailabilityZoneEntity newObj, int customerId) {
        // A null name gives the account-level manager GUID, so every zone of one account points at
        // the same manager.
        String accountGuid = AWSUtils.getAWSEntityGuid(newObj.getVendorObject().getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected AWSAvailabilityZoneEntity createCoreEntityInstance() {
        return new AWSAvailabilityZoneEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

}
