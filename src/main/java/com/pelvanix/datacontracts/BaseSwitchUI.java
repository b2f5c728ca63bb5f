package com.pelvanix.datacontracts;

public class BaseSwitchUI extends PelvanixBaseUiObject {
}
