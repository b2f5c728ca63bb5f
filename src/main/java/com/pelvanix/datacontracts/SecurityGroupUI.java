package com.pelvanix.datacontracts;

public class SecurityGroupUI extends PelvanixBaseUiObject {
}
