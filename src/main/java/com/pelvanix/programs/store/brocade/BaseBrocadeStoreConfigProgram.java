package com.pelvanix.programs.store.brocade;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

/**
 * Base program for brocade store config program. This base implementation
 * does not store the vendor entities.
 *
 * @param <E> Core Entity type - should extend BaseCoreEntity
 */
public abstract class BaseBrocadeStoreConfigProgram<E extends BaseCoreEntity<?,T>, T extends BaseDataEntity> extends
        BaseStoreConfigProgram<E, T> {

    /**
     * This override only logs, so brocade vendor entities are never stored by this program.
     */
    @Override
    protected void storeVendorEntity(E entity, String propertyName,
            long timestamp, ConfigKey key) {
        logger.info("Skipping storage of brocade vendor entity {}", entity.getObjectGuid());
    }
}
