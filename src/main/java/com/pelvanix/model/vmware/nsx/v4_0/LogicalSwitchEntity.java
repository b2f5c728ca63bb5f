package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX logical switch entity object as the collector sends it, read from JSON.
 */
public class LogicalSwitchEntity extends NSXEntity<LogicalSwitch> {
}
