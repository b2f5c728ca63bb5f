/*
 * Stores a ServiceNow manager record. transform fetches or creates the canonical ServiceNowManager
 * for the GUID derived from the incoming vendor id. It then sets the object GUID, vendor id, name,
 * manager reference and manager id, and returns the manager as the only result. Failures are
 * logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceNowManagerStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

  @Override
  protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

    logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}",
        newObj.getVendorObject().getVendorId(), customerId, sdmTime);

    List<IEntity> resultEntityList = new ArrayList<>();
    GenericServiceNowEntity genericEntity = newObj.getVendorObject();
    try {
      // The GUID comes from the manager's own vendor id, so the same value is set below as both
      // object GUID and manager id.
      String managerGuid = getManagerGuid(genericEntity.getVendorId());
      // An existing canonical object for this GUID is reused, so each field set below overwrites
      // the stored value.
      ServiceNowManager manager =
          ConfigStoreUtils.getOrCreateCanonicalObject(configStore, managerGuid, customerId,
              "com.pelvanix.model.core.ServiceNowManager.config", ServiceNowManager.class, sdmTime);
      manager.setObjectGuid(managerGuid);
      manager.setVendorId(genericEntity.getVendorId());
      manager.setName(genericEntity.getName());
      manager.setManager(getManagerRef(newObj, customerId));
      manager.setManagerId(managerGuid);
      resultEntityList.add(manager);
      return resultEntityList;
    } catch (Exception e) {
      logger.error("Error in storing ServiceNowManager entity: {}", e);
      throw Throwables.propagate(e);
    }
  }

}
