package com.pelvanix.datacontracts.analytics.toptalkers;

public enum FilterOp {
}
