/*
 * Plugs Veriflow vendor entities into the generic store-config flow. Vendor entities are always
 * stored, and the object type comes from ModelObjectMapper using the entity type and id. New core
 * entities are GenericVeriflowCoreEntity instances. Subclasses supply only the manager reference
 * and the transform into canonical entities.
 */
package com.pelvanix.programs.store.veriflow;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

public abstract class GenericVeriflowStoreConfigProgram extends GenericStoreConfigProgram<GenericVeriflowCoreEntity> {

	private String vendor;
	
	@Override
	protected boolean shouldStoreVendorEntity() {
		return true;
	}

	@Override
	protected boolean alwaysStoreVendorEntity() {
		return true;
	}
	
	@Override
	protected String getPropertyGroup() {
		return BaseCoreEntity.PropertyName._vendor.name();
	}
	
	@Override
	protected int getObjectType(String entityType, String vfId) {
		return ModelObjectMapper.getIdForType(entityType, vfId);
	}
	
	@Override
	protected void storeVendorEntity(GenericVeriflowCoreEntity newObj, String managerId, long currentTime, ConfigKey configKey) {
		// Ignores managerId and hands only the embedded vendor object, with the timestamp and key,
		// to the shared Veriflow store helper using the inherited configStore.
		VfConfigStoreUtils.storeVendorEntity(newObj.getVendorObject(), currentTime, configKey, configStore);
	}
	
	@Override
	protected GenericVeriflowCoreEntity createCoreEntityInstance() {
		return new GenericVeriflowCoreEntity();
	}

	@Override
	protected String getVendorType() {
		return vendor;
	}


}
