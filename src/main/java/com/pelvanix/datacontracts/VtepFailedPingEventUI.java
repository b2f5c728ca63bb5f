package com.pelvanix.datacontracts;

public class VtepFailedPingEventUI extends EventBaseUI {
}
