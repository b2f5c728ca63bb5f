/*
 * Base for NSX store programs that links each stored data object to its NSX manager. getManagerRef
 * builds an NSX_MANAGER reference from the vendor object's manager id, and the final
 * storeManagerRef calls it, logs the result and sets it as the data object's manager.
 * shouldCheckManagerCreated returns true.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.BaseNsxEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;
import com.pelvanix.programs.store.vmware.BaseVmwareStoreConfigProgram;

public abstract class BaseNsxStoreConfigProgram<E extends BaseNsxEntity<?, T>, T extends BaseDataEntity> extends BaseVmwareStoreConfigProgram<E, T> {

    @Override
    protected Reference getManagerRef(E newObj, int customerId) {
        // The vendor object must be an NSXEntity; any other type fails here with a
        // ClassCastException.
        NSXEntity vendorObject = (NSXEntity) newObj.getVendorObject();
        // The value returned by extractHostname serves as both the object id and the name of the
        // reference, so vendor ids that reduce to the same value share one manager reference.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());

        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.NSX_MANAGER, managerId);
    }

    @Override
    protected final void storeManagerRef(E obj, int customerId) {
        Reference reference = getManagerRef(obj, customerId);
        logger.info("Storing NSX manager ref {} for {}", reference.getObjectGuid(),
                obj.getDataObject().getObjectGuid());
        obj.getDataObject().setManager(reference);
    }

    @Override
    protected boolean shouldCheckManagerCreated() {
        return true;
    }

}
