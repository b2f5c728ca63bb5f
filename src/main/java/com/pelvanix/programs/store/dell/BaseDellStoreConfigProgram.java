/*
 * Base class for this vendor's store-config programs. It fixes the generic bounds of the shared
 * store program and overrides vendor-entity storage so that it only logs the object GUID.
 */
package com.pelvanix.programs.store.dell;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseDellStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
        extends BaseStoreConfigProgram<E, T> {

    @Override
    protected void storeVendorEntity(E newObj, String name, long configrationId, ConfigKey key) {
        logger.info("Skipping storage of dell vendor entity {}",newObj.getObjectGuid());
    }

}
