package com.pelvanix.datacontracts;

public class UnderlayDeviceGenericEventUI extends EventBaseUI {
}
