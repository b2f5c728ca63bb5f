package com.pelvanix.datacontracts;

public class AddressFamilyUI extends PelvanixBaseUiObject {
}
