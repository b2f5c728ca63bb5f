/*
 * Shared base for the vCenter store programs. It derives each entity's manager reference from the
 * vendor object's manager id and attaches it to the data object, and it offers a helper that
 * raises entity-limit events. getManagerRef passes the manager id through
 * CommonUtils.extractHostname and builds a canonical VCManager config reference from the result.
 * storeManagerRef always goes through getManagerRef, so a subclass that overrides getManagerRef
 * changes what gets stored.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.events.EntityLimitsBasedEventGeneratorService;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.ManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.BaseVcEntity;
import com.pelvanix.programs.store.vmware.BaseVmwareStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.List;

public abstract class BaseVcStoreConfigProgram<E extends BaseVcEntity<?, T>, T extends BaseDataEntity>
        extends BaseVmwareStoreConfigProgram<E, T> {

    @Override
    protected Reference getManagerRef(E newObj, int customerId) {
        // The cast requires the vendor object to be a ManagedEntity; any other type throws
        // ClassCastException here.
        ManagedEntity vendorObject = (ManagedEntity) newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());

        return ProgramUtils.createCanonicalRef(configStore, customerId, managerId,
                "com.pelvanix.model.core.VCManager.config", managerId);
    }

    /**
     * Final, so subclasses can change the stored reference only by overriding getManagerRef, not
     * this step.
     */
    @Override
    protected final void storeManagerRef(E obj, int customerId) {
        Reference reference = getManagerRef(obj, customerId);
        logger.info("Storing VC manager ref {} for {}", reference.getObjectGuid(), obj.getDataObject().getObjectGuid());
        obj.getDataObject().setManager(reference);
    }

    @Override
    protected boolean shouldCheckManagerCreated() {
        return true;
    }

    protected void generateEntitiesLimitsExceededEvent(E coreObj, int customerId, long entityCount, ObjectType ot,
            List<com.pelvanix.model.protobufs.SelfDescribingMessageDO> sdms) {
        try {
            T dataObj = coreObj.getDataObject();
            // A data object without a model key gets one before the limit check. The id comes from
            // the config store's get-or-create for the object guid, and the call blocks on get().
            // The object type is mapped from the entity type name.
            if (null == dataObj.getModelKey()) {
                Long id = session.getConfigStore().getOrCreateObjectId(customerId, dataObj.getObjectGuid()).get();
                dataObj.setModelKey(ModelKey.create(customerId, ObjectType
                        .valueOf(ModelObjectMapper.mapObjectType(dataObj.getEntityType())), id.longValue()));
            }

            logger.info("Checking if entity count exceed configured limits for objectType {} manager mk {}", ot,
                    dataObj.getModelKey());
            EntityLimitsBasedEventGeneratorService eventGeneratorService = EntityLimitsBasedEventGeneratorService
                    .getDefaultInstance(session);

            // processEntityCount may append event SDMs to sdms. The following log reports the
            // whole list size, which includes any SDMs already in it.
            eventGeneratorService.processEntityCount(dataObj, entityCount, ot, sdms);
            logger.info("Generated  {} entity limit related event SDMs", sdms.size());
        } catch (Exception e) {
            logger.warn("Getting exception during the creation of entity limit exceeded event for vmc object ", e);
        }
    }

}
