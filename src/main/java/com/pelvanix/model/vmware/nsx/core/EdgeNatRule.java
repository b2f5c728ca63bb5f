package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.NatRule;

/**
 * The canonical edge nat rule as the programs store it in the config store.
 */
public class EdgeNatRule extends NatRule {
}
