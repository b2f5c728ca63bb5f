package com.pelvanix.datacontracts.analytics.toptalkers;

/**
 * How a top talkers query applies its allowed groups to a flow: NONE ignores them, OR keeps a
 * flow when either end is in one of them, AND when both ends are.
 */
public enum FilterOp {
    NONE,
    AND,
    OR
}
