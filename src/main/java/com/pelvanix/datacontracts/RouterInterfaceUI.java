package com.pelvanix.datacontracts;

public class RouterInterfaceUI extends PelvanixBaseUiObject {
}
