package com.pelvanix.model.pan.core;

import com.google.common.base.Joiner;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.pan.PanEntity;

/**
 * A PAN (Panorama) vendor entity as a PAN store program receives it. Each PAN program builds its
 * canonical objects itself, so the data object is not typed here.
 *
 * @param <V> the PAN vendor entity class, sent as JSON
 */
public abstract class BasePANCoreEntity<V extends PanEntity> extends BaseCoreEntity<V, BaseDataEntity> {

    /**
     * The guid of the vendor entity: its entity id and its manager id joined by ':'; entities
     * without an id of their own (the manager, address and service bases) are known by their
     * manager id alone.
     */
    @Override
    public String getObjectGuid() {
        V vendorObject = getVendorObject();
        return Joiner.on(':').skipNulls().join(vendorObject.getEntityId(), vendorObject.getManagerId());
    }

    /**
     * @return the entity type of the vendor entity, e.g. "com.pelvanix.model.pan.PanDeviceEntity.inventory"
     */
    @Override
    public String getEntityType() {
        return getVendorObjectClass().getName() + ".inventory";
    }
}
