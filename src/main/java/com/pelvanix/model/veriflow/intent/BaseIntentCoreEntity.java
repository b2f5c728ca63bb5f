package com.pelvanix.model.veriflow.intent;

import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;

public class BaseIntentCoreEntity extends BaseCoreEntity<Object, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.veriflow.intent.BaseIntentCoreEntity.inventory";
    private BaseEntity baseVendorObject;

    public BaseEntity getBaseVendorObject() {
        return baseVendorObject;
    }

    public void setBaseVendorObject(BaseEntity baseVendorObject) {
        this.baseVendorObject = baseVendorObject;
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
