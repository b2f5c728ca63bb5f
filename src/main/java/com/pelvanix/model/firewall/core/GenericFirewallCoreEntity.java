package com.pelvanix.model.firewall.core;

import com.google.common.base.Joiner;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.firewall.GenericFirewallEntity;

/**
 * A firewall vendor object (from a firewall manager such as Check Point) as the generic firewall
 * store programs receive it: the vendor, the manager, and the object itself as JSON (data).
 */
public class GenericFirewallCoreEntity extends BaseCoreEntity<GenericFirewallEntity, BaseDataEntity> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.firewall.GenericFirewallEntity.inventory";

    /**
     * The guid of the vendor object: vendor, manager id and the object's id joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        GenericFirewallEntity vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getVendor(), vendorObject.getManagerId(),
                vendorObject.hasEntityId() ? vendorObject.getEntityId() : null);
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
