package com.pelvanix.datacontracts;

public class VirtualSwitchDomainUI extends PelvanixBaseUiObject {
}
