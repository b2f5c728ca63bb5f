package com.pelvanix.datacontracts.plan.policy;

import com.pelvanix.datacontracts.plan.Group;

/**
 * A group that policies (firewall rules) are written for.
 */
public class PolicyGroup extends Group {
}
