package com.pelvanix.model.dpi;

import com.pelvanix.ipfix.DpiInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;

import java.util.UUID;

/**
 * A batch of DPI records (a DpiInfo message) as the DPI store program receives it. The batch has
 * no id of its own, so its guid is derived from its content.
 */
public class DpiCoreEntity extends BaseCoreEntity<DpiInfo, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.ipfix.DpiInfo.inventory";

    /**
     * A name-based UUID of the batch's serialized form: the same records give the same guid.
     */
    @Override
    public String getObjectGuid() {
        return UUID.nameUUIDFromBytes(getVendorObject().toByteArray()).toString();
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
