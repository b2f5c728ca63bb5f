package com.pelvanix.datacontracts;

public class N1KSwitchManagerUI extends PelvanixBaseUiObject {
}
