package com.pelvanix.datacontracts;

public class MtuInterfaceMapUI extends PelvanixBaseUiObject {
}
