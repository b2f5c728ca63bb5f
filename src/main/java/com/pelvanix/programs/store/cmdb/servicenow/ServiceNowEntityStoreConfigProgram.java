/*
 * Turns each incoming ServiceNow core entity into its stored ServiceNow entity by delegating to
 * the base class's getServiceNowEntity. The result is returned as a single-element list.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;

import java.util.ArrayList;
import java.util.List;

public class ServiceNowEntityStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

    @Override
    protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}", newObj.getVendorObject()
                .getVendorId(), customerId, sdmTime);

        List<IEntity> resultEntityList = new ArrayList<>();
        try {
            resultEntityList.add(getServiceNowEntity(newObj, customerId));
            return resultEntityList;
        } catch (Exception e) {
            logger.error ("Error in storing ServiceNow entity: {}", e);
            throw Throwables.propagate(e);
        }
    }
}
