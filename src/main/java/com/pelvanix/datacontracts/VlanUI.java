package com.pelvanix.datacontracts;

public class VlanUI extends PelvanixBaseUiObject {
}
