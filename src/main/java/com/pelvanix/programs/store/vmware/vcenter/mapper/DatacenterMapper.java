/*
 * Copies a vCenter datacenter's name from the entity's vendor object onto its VCDatacenterData
 * data object, using it as both the name and the asset identifier; nothing else is mapped.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.vmware.vcenter.Datacenter;
import com.pelvanix.model.vmware.vcenter.core.DatacenterVCEntity;
import com.pelvanix.model.vmware.vcenter.core.VCDatacenterData;
import com.pelvanix.storage.session.ISession;

public class DatacenterMapper extends VcObjectMapper<DatacenterVCEntity> {

    public DatacenterMapper(
            DatacenterVCEntity coreObj,
            ISession session,
            int customerId,
            boolean dumpMemory,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, dumpMemory, executor);
    }

    public void doMap() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());

        Datacenter vendorObj = (Datacenter) coreObj.getVendorObject();

        // Both casts assume the entity carries a Datacenter vendor object and a VCDatacenterData
        // data object; any other type throws ClassCastException.
        VCDatacenterData dataObject = (VCDatacenterData) coreObj.getDataObject();
        dataObject.setName(vendorObj.getName());
        dataObject.setAssetIdentifier(vendorObj.getName());
    }
}
