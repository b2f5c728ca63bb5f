package com.pelvanix.model.servicenow.core;

import com.google.common.base.Joiner;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A ServiceNow CMDB record as the ServiceNow programs receive it: its class (sys_class_name), its
 * sys_id (vendorId), its manager (the ServiceNow instance) and the record itself as JSON (data).
 */
public class ServiceNowCoreEntity extends BaseCoreEntity<GenericServiceNowEntity, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity.inventory";

    /**
     * The guid of the record: manager id, class name and sys_id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        GenericServiceNowEntity vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getManagerId(), vendorObject.getSysClassName(),
                vendorObject.getVendorId());
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
