package com.pelvanix.datacontracts;

public class DeviceCpuEventUI extends EventBaseUI {
}
