package com.pelvanix.datacontracts;

public class OspfConfigurationMismatchEventUI extends EventBaseUI {
}
