package com.pelvanix.datacontracts;

public class DeviceMemEventUI extends EventBaseUI {
}
