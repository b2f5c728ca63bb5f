/*
 * Base class for HP store config programs that turns vendor-entity storage into a no-op and leaves
 * the rest of the storage flow to BaseStoreConfigProgram and its subclasses.
 */
package com.pelvanix.programs.store.hp;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseHPStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity> extends
        BaseStoreConfigProgram<E, T> {

    /**
     * Only the entity guid is logged, so HP vendor entities are never written through this hook.
     */
    @Override
    protected void storeVendorEntity(E entity, String propertyName, long timestamp, ConfigKey configKey) {
        logger.info("Skipping storage of hp vendor entity {}", entity.getObjectGuid());
    }

}
