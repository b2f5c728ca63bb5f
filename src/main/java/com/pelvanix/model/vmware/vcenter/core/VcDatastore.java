package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.Datastore;

public class VcDatastore extends BaseVcEntity<Datastore, com.pelvanix.model.core.Datastore> {
}
