package com.pelvanix.datacontracts;

public class VirtualMachineDataUI extends PelvanixBaseUiObject {
}
