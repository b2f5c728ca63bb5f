package com.pelvanix.datacontracts;

public class LogicalRouterNoUplinkEventUI extends EventBaseUI {
}
