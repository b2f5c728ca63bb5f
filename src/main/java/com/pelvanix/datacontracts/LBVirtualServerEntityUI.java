package com.pelvanix.datacontracts;

public class LBVirtualServerEntityUI extends PelvanixBaseUiObject {
}
