/*
 * Base class for config-entity store programs over a core entity type E and a data type T; its
 * storeVendorEntity override is empty, so vendor text passed to it is not stored here.
 */
package com.pelvanix.programs.store.vmware;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

/**
 * vmware data store program for config entity types
 */
public abstract class BaseVmwareStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
							extends BaseStoreConfigProgram<E, T> {

	@SuppressWarnings("unused")
	@Override
	protected void storeVendorEntity(E entity, String vmwareDataText, long timestamp, ConfigKey cKey) {
	}
}
