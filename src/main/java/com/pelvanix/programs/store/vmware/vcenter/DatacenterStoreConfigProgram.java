/*
 * Stores vCenter datacenter objects. It reuses the previously stored VCDatacenterData when there
 * is one, or else creates one, and fills it through DatacenterMapper.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DatacenterVCEntity;
import com.pelvanix.model.vmware.vcenter.core.VCDatacenterData;
import com.pelvanix.programs.store.vmware.vcenter.mapper.DatacenterMapper;

import java.util.List;

public class DatacenterStoreConfigProgram
        extends BaseVcStoreConfigProgram<DatacenterVCEntity, VCDatacenterData> {
    @Override
    protected DatacenterVCEntity createCoreEntityInstance() {
        return new DatacenterVCEntity();
    }

    @Override
    protected VCDatacenterData getOrCreateDataEntityInstance(DatacenterVCEntity coreObj,
            int customerId) {
        // Null from getOldDataObject means nothing is stored yet for this entity type, so a new
        // instance is returned.
        VCDatacenterData obj = getOldDataObject(coreObj, customerId,
                coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new VCDatacenterData();
    }

    @Override
    protected void doMap(DatacenterVCEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Unlike the cluster program, mapping here adds no SDMs to sdms.
        DatacenterMapper mapper = new DatacenterMapper(coreObj, session, customerId, false, this.executor);
        mapper.map();

    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }
}
