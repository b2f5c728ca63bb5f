package com.pelvanix.model.vmware.physical.core;

import com.pelvanix.model.core.NatRule;

/**
 * The canonical checkpoint nat rule as the programs store it in the config store.
 */
public class CheckpointNatRule extends NatRule {
}
