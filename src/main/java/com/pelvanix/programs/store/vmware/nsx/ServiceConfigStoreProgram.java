/*
 * Builds a canonical Service from an NSX ServiceEntity by filling the hooks of
 * BaseNsxStoreConfigProgram: a fresh core entity, the Service stored earlier when one exists,
 * mapping through ServiceMapper with the shared session and executor, and the vmware vendor type.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.pelvanix.model.core.Service;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.ServiceEntity;
import com.pelvanix.programs.store.vmware.nsx.mapper.ServiceMapper;

import java.util.List;

/**
 * This program creates canonical Service from NSX vendor specific object.
 */

public class ServiceConfigStoreProgram extends BaseNsxStoreConfigProgram<ServiceEntity, Service>{

    @Override
    protected void doMap(ServiceEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        ServiceMapper mapper = new ServiceMapper(obj, session, customerId, executor);
        mapper.map();
    }

    @Override
    protected ServiceEntity createCoreEntityInstance() {
        return new ServiceEntity();
    }

    @Override
    protected Service getOrCreateDataEntityInstance(ServiceEntity coreObj, int customerId) {
        // Reuses the Service stored earlier for this entity and customer so mapping updates it;
        // only when none is found is an empty one made.
        Service obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new Service();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }
}
