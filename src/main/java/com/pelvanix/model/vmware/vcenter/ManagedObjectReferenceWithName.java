package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;

public class ManagedObjectReferenceWithName extends BaseDataEntity {
}
