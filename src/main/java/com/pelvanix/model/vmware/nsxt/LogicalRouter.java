package com.pelvanix.model.vmware.nsxt;

/**
 * The NSX-T logical router object as the collector sends it, read from JSON.
 */
public class LogicalRouter {
}
