package com.pelvanix.datacontracts;

public class VmwareDeviceL2SwitchUI extends PelvanixBaseUiObject {
}
