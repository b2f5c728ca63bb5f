package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.NatRule;

/**
 * The canonical nsxt edge nat rule as the programs store it in the config store.
 */
public class NSXTEdgeNatRule extends NatRule {
}
