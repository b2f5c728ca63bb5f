/*
 * Base for the Arista store programs: it overrides vendor-entity storage so that it only logs the
 * entity's object GUID and stores nothing.
 */
package com.pelvanix.programs.store.arista;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseAristaStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
    extends BaseStoreConfigProgram<E, T> {

  /**
   * The vertex, vid and configKey arguments go unused.
   */
  @Override
  protected void storeVendorEntity(E entity, String vertex, long vid, ConfigKey configKey) {
    logger.info("Skipping storage of arista vendor entity {}", entity.getObjectGuid());
  }

}
