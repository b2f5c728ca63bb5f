package com.pelvanix.datacontracts;

public class L2NetworkAddressAnomalyEventUI extends EventBaseUI {
}
