package com.pelvanix.programs.store.juniper;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

/**
 * An abstract base class for Juniper Store Programs; the vendor entity is not stored.
 */
public abstract class BaseJuniperStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
        extends BaseStoreConfigProgram<E, T> {
    /**
     * Juniper entities are kept only as core and data entities. This override writes no vendor
     * entity and only logs its GUID.
     */
    @Override
    protected void storeVendorEntity(E newObj, String config, long persistTime, ConfigKey header) {
        logger.info("Skipping storage of juniper vendor entity {}", newObj.getObjectGuid());
    }
}
