package com.pelvanix.datacontracts;

public class VmknicUI extends PelvanixBaseUiObject {
}
