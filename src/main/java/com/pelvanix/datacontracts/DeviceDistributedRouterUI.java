package com.pelvanix.datacontracts;

public class DeviceDistributedRouterUI extends PelvanixBaseUiObject {
}
