package com.pelvanix.datacontracts;

public class VtepConfigurationFaultEventUI extends EventBaseUI {
}
