/*
 * Stores a ServiceNow application record as a ServiceNowEntity that lists itself among its own
 * applications. transform fills the entity through the base getServiceNowEntity and adds a
 * SNOW_ENTITY reference to the entity's own GUID. The two overrides change the base change
 * handling in two ways. Any field change to a stored application, not only a change to its CI
 * class or referred entities, triggers app compute. The application to recompute is the changed
 * entity itself rather than one read back from the session.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceNowApplicationStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

    @Override
    protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {

        logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}",
                newObj.getVendorObject().getVendorId(), customerId, sdmTime);

        List<IEntity> resultEntityList = new ArrayList<>();

        try {
            ServiceNowEntity serviceNowEntity = getServiceNowEntity(newObj, customerId);

            // Gets or creates the id for this entity's own GUID, so the reference names the entity
            // being stored.
            Reference snowRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, serviceNowEntity.getObjectGuid(), ObjectType.SNOW_ENTITY, "");
            serviceNowEntity.addServiceNowApplication(snowRef);

            resultEntityList.add(serviceNowEntity);
            return resultEntityList;
        } catch (Exception e) {
            logger.error("Error in storing ServiceNow Application entity: {}", e);
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected Set<Reference> getApplicationRefs(ModelKey key) {
        Set<Reference> refs = new HashSet<>();
        refs.add(new Reference(key));
        return refs;
    }

    @Override
    protected boolean isSignificantFieldChangeForAppCompute(Set<String> changedPaths) {
        // For applications, any changed field is significant
        return changedPaths.size() > 0;
    }
}
