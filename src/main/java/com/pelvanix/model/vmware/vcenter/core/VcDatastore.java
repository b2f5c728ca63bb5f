package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.Datastore;

/**
 * What a store program receives: the Datastore payload of an SDM, parsed into its vendor object, and
 * the Datastore built from it.
 */
public class VcDatastore extends BaseVcEntity<Datastore, com.pelvanix.model.core.Datastore> {
}
