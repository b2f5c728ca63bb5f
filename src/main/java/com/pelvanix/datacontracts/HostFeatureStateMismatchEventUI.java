package com.pelvanix.datacontracts;

public class HostFeatureStateMismatchEventUI extends EventBaseUI {
}
