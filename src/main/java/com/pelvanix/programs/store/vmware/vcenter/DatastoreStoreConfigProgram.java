/*
 * Stores vCenter datastores. It reuses the previously stored Datastore data object if one exists,
 * or else creates a new one, and fills it through DatastoreMapper.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.pelvanix.model.core.Datastore;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VcDatastore;
import com.pelvanix.programs.store.vmware.vcenter.mapper.DatastoreMapper;

import java.util.List;

public class DatastoreStoreConfigProgram
        extends BaseVcStoreConfigProgram<VcDatastore, Datastore> {
    @Override
    protected VcDatastore createCoreEntityInstance() {
        return new VcDatastore();
    }

    @Override
    protected Datastore getOrCreateDataEntityInstance(VcDatastore coreObj,
            int customerId) {
        // A stored object is returned as is so its existing fields survive the remap. Null falls
        // through to a new instance.
        Datastore obj = getOldDataObject(coreObj, customerId,
                coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new Datastore();
    }

    @Override
    protected void doMap(VcDatastore coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The sdms list is not passed on, so mapping a datastore contributes no extra SDMs.
        DatastoreMapper mapper = new DatastoreMapper(coreObj, this.session, customerId, false, this.executor);
        mapper.map();
    }


    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }
}
