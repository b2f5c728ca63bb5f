package com.pelvanix.model.vmware.nsxt.core;

public class NSXTGuidCreator {
}
