package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter datacenter object as the collector sends it, read from JSON.
 */
public class Datacenter extends ManagedEntity {
}
