package com.pelvanix.datacontracts;

public class SwitchPortUI extends PelvanixBaseUiObject {
}
