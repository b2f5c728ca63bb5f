/*
 * Builds a canonical ServiceGroup from an NSX ServiceGroupEntity by filling the hooks of
 * BaseNsxStoreConfigProgram: a fresh core entity, the ServiceGroup stored earlier when one exists,
 * mapping through a one-off ServiceGroupMapper, and the vmware vendor type.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.ServiceGroupEntity;
import com.pelvanix.programs.store.vmware.nsx.mapper.ServiceGroupMapper;

import java.util.List;

/**
 * This program is triggered for core layer ServiceGroup Object.
 * This creates canonical ServiceGroup.
 */

public class ServiceGroupStoreConfigProgram extends BaseNsxStoreConfigProgram<ServiceGroupEntity, ServiceGroup>{

    @Override
    protected ServiceGroupEntity createCoreEntityInstance() {
        return new ServiceGroupEntity();
    }

    @Override
    protected ServiceGroup getOrCreateDataEntityInstance(ServiceGroupEntity coreObj, int customerId) {
        ServiceGroup obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new ServiceGroup();
    }

    @Override
    protected void doMap(ServiceGroupEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The sdms list is not passed on; the mapper works only from the core entity, session,
        // customer id and executor, and map() runs at once on the new instance.
        new ServiceGroupMapper(coreObj, session, customerId, executor).map();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }
}
