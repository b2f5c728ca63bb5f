package com.pelvanix.model.genericdevice.core;

import com.google.common.base.Joiner;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.genericdevice.CommonProps;

/**
 * A generic-device vendor object (a protobuf message of model.genericdevice) as a generic-device
 * store program receives it. Every such message carries its common properties (fqdn, manager id,
 * ...) in a field named "cprops".
 *
 * @param <V> the generic-device message class
 */
public abstract class BaseGDCoreEntity<V extends Message> extends BaseCoreEntity<V, BaseDataEntity> {

    /**
     * @return the common properties of the vendor object
     */
    public CommonProps getCommonProps() {
        V vendorObject = getVendorObject();
        Descriptors.FieldDescriptor cPropsDesc = vendorObject.getDescriptorForType().findFieldByName("cprops");
        return (CommonProps) vendorObject.getField(cPropsDesc);
    }

    /**
     * The guid of the vendor object: its fqdn and its manager id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        CommonProps cProps = getCommonProps();
        return Joiner.on(':').skipNulls().join(cProps.getFqdn(), cProps.getManagerId());
    }

    /**
     * @return the entity type of the vendor message, e.g. "com.pelvanix.model.genericdevice.LBPool.inventory"
     */
    @Override
    public String getEntityType() {
        return getVendorObjectClass().getName() + ".inventory";
    }
}
