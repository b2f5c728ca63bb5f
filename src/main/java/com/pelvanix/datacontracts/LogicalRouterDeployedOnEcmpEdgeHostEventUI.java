package com.pelvanix.datacontracts;

public class LogicalRouterDeployedOnEcmpEdgeHostEventUI extends EventBaseUI {
}
