/*
 * Serves as the base for Cisco store programs; storing a vendor entity only logs its object GUID
 * and writes nothing to the given store table.
 */
package com.pelvanix.programs.store.cisco;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseCiscoStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
        extends BaseStoreConfigProgram<E, T> {

    @Override
    protected void storeVendorEntity(E entity, String storeTable, long ts, ConfigKey jobConfigKey) {
        logger.info("Skipping storage of cisco vendor entity {}", entity.getObjectGuid());
    }

}
