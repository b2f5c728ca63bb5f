package com.pelvanix.model.vmware.physical.core;

import com.pelvanix.model.core.NatRule;

/**
 * The canonical fortinet nat rule as the programs store it in the config store.
 */
public class FortinetNatRule extends NatRule {
}
