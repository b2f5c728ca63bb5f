package com.pelvanix.datacontracts;

public class AuthenticationUI extends PelvanixBaseUiObject {
}
