package com.pelvanix.model.veriflow.intent;

import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A path-verification intent as the intent store programs receive it: a {@link BaseEntity} whose
 * entity id is the model key of the intent and whose entity data is the intent as JSON.
 */
public class BaseIntentCoreEntity extends BaseCoreEntity<BaseEntity, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.veriflow.intent.BaseIntentCoreEntity.inventory";

    /**
     * @return the intent entity; the vendor object under the name the intent programs use
     */
    public BaseEntity getBaseVendorObject() {
        return getVendorObject();
    }

    /**
     * The guid of the intent: its entity id (the intent's model key).
     */
    @Override
    public String getObjectGuid() {
        return getVendorObject().getEntityId();
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
