package com.pelvanix.model.vmware.nsxt;

public class LogicalRouter {
}
