/*
 * Configures the generic store program for intent core entities. No vendor entity is stored and
 * the manager reference is always null. New entities are plain BaseIntentCoreEntity instances, and
 * the vendor type reported is the vmware name.
 */
package com.pelvanix.programs.veriflow.intents;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.veriflow.intent.BaseIntentCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseVeriflowIntentsStoreConfigProgram extends GenericStoreConfigProgram<BaseIntentCoreEntity> {
	@Override
	protected boolean shouldStoreVendorEntity() {
		return false;
	}

	@Override
	protected Reference getManagerRef(BaseIntentCoreEntity newObj, int customerId) {
		return null;
	}
	
	@Override
	protected void storeVendorEntity(BaseIntentCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {
		// Not applicable
	}
	
	@Override
	protected BaseIntentCoreEntity createCoreEntityInstance() {
		return new BaseIntentCoreEntity();
	}
	
	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}
}
