/*
 * Maps one cloud manager vendor record to a CloudManager entity. The guid comes from the vendor
 * type, CLOUD_MANAGER and the entity id, and the canonical object is loaded or created under that
 * guid. The code copies the name, vendor id and secondary id, then fills the inventory set through
 * a ManagerInventoryMapper. It returns just that entity and leaves sdms untouched.
 */
package com.pelvanix.programs.store.cloud;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cloud.CloudManagerExtended;
import com.pelvanix.model.cloud.core.CloudManager;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.ManagerInventoryMapper;

import java.util.Collections;
import java.util.List;

public class CloudManagerStoreConfigProgram extends BaseCloudStoreConfigProgram {

	@Override
	protected List<IEntity> transform(BaseCoreEntity newObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		logger.info("Invoked transform for CloudManagerStoreConfigProgram");
		BaseEntity cloudManagerVendorObj = newObj.getVendorObject();
		String vendorType = cloudManagerVendorObj.getVendorType();
		try {
			// Entities
			String managerGuid = getCloudUtils().getCloudEntityGuid(
					vendorType, ObjectType.CLOUD_MANAGER, cloudManagerVendorObj.getEntityId()); 
			CloudManagerExtended cloudManagerExtended = getCloudUtils()
					.getCloudManager(cloudManagerVendorObj.getEntityData());
			CloudManager cloudManager = (CloudManager) sessionUtils
					.getOrCreateObject(customerId, managerGuid,
							getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_MANAGER, vendorType), CANONICAL);
			cloudManager.setName(cloudManagerExtended.getName());
			cloudManager.setVendorId(cloudManagerExtended.getId());
			cloudManager.setSecondaryId(cloudManagerExtended.getSecondaryId());
			// A new mapper is built on each call from configStore and dataModel.
			ManagerInventoryMapper inventoryMapper = new ManagerInventoryMapper(
					configStore, dataModel);
			// Map Inventory
			cloudManager.setInventorySet(inventoryMapper.map(customerId, 
					getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_MANAGER, vendorType), 
							managerGuid));
			return Collections.singletonList((IEntity) cloudManager);
		} catch (Exception e) {
			CommonUtils.logException(logger, e,
					"Error transforming cloud manager");
			// Failures are logged, then rethrown as unchecked exceptions, so no partial result is
			// returned.
			throw Throwables.propagate(e);
		}
	}
}
