package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical managed object reference with name as the programs store it in the config store.
 */
public class ManagedObjectReferenceWithName extends BaseDataEntity {
}
