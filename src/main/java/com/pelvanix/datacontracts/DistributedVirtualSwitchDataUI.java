package com.pelvanix.datacontracts;

public class DistributedVirtualSwitchDataUI extends PelvanixBaseUiObject {
}
