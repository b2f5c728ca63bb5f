package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX appliance object as the collector sends it, read from JSON.
 */
public class Appliance {
}
