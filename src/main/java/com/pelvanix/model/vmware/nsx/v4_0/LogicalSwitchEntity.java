package com.pelvanix.model.vmware.nsx.v4_0;

public class LogicalSwitchEntity extends NSXEntity<LogicalSwitch> {
}
