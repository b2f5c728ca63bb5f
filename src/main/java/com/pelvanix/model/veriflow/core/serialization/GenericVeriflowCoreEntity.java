package com.pelvanix.model.veriflow.core.serialization;

import com.google.common.base.Joiner;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A path-verification vendor object as the veriflow store programs receive it. The programs read
 * the object from the payload ({@link #getVfObject}), set model keys on it, and put it back as
 * the payload that is stored as the vendor entity.
 */
public class GenericVeriflowCoreEntity extends BaseCoreEntity<GenericVeriflowEntity, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.veriflow.GenericVeriflowEntity.inventory";

    /**
     * @return the manager (collector source) the object came from, or null when it names none
     */
    public String getVendorManagerId() {
        return getVendorObject().hasManagerId() ? getVendorObject().getManagerId() : null;
    }

    /**
     * @return the payload of the vendor object, or null when it has none
     */
    public String getVendorObjectPayload() {
        GenericVeriflowEntity vendorObject = getVendorObject();
        return vendorObject.hasPayload() ? vendorObject.getPayload() : null;
    }

    /**
     * Replaces the payload of the vendor object, e.g. with the object after model keys were set
     * on it.
     */
    public void setVendorObjectPayload(String payload) {
        setVendorObject(getVendorObject().toBuilder().setPayload(payload).build());
    }

    /**
     * Reads the payload, a JSON object, as an object of the given device-model class.
     */
    public <T> T getVfObject(Class<T> clazz) {
        return CommonUtils.parseObject(getVendorObject().getPayload(), clazz);
    }

    /**
     * The guid of the vendor object: manager id, entity type and entity id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        GenericVeriflowEntity vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.hasManagerId() ? vendorObject.getManagerId() : null,
                vendorObject.hasEntityType() ? vendorObject.getEntityType() : null,
                vendorObject.hasEntityId() ? vendorObject.getEntityId() : null);
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
