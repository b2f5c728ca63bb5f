package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter datastore info as the collector sends it: a VMFS or a NAS datastore's info.
 */
public abstract class DatastoreInfo {
}
