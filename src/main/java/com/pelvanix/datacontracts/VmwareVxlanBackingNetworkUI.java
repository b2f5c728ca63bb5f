package com.pelvanix.datacontracts;

public class VmwareVxlanBackingNetworkUI extends PelvanixBaseUiObject {
}
