/*
 * Base for Force10 store programs whose vendor-entity storage only logs the entity GUID and writes
 * nothing.
 */
package com.pelvanix.programs.store.force10;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseForce10StoreConfigProgram <E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
        extends BaseStoreConfigProgram<E, T> {
    @Override
    protected void storeVendorEntity(E entity, String propertyName, long timestamp, ConfigKey key) {
        logger.info("Skipping storage of force10 vendor entity {}", entity.getObjectGuid());
    }
}
