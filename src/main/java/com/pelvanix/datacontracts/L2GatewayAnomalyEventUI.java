package com.pelvanix.datacontracts;

public class L2GatewayAnomalyEventUI extends EventBaseUI {
}
