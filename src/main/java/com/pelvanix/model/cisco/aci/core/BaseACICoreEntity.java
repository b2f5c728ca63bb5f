package com.pelvanix.model.cisco.aci.core;

import com.google.common.base.Joiner;
import com.pelvanix.model.cisco.aci.ACIBase;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A Cisco ACI vendor object as an ACI store program receives it. Each ACI program builds its
 * canonical objects itself, so the data object is not typed here.
 *
 * @param <V> the ACI vendor object class, sent as JSON
 */
public abstract class BaseACICoreEntity<V extends ACIBase> extends BaseCoreEntity<V, BaseDataEntity> {

    /**
     * The guid of the vendor object: its ACI id (distinguished name) and its manager (APIC) id
     * joined by ':'.
     */
    @Override
    public String getObjectGuid() {
        V vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getId(), vendorObject.getManagerId());
    }

    /**
     * @return the entity type of the vendor object, e.g. "com.pelvanix.model.cisco.aci.ACINode.inventory"
     */
    @Override
    public String getEntityType() {
        return getVendorObjectClass().getName() + ".inventory";
    }
}
