package com.pelvanix.datacontracts;

public class ServerRuntimeUI extends PelvanixBaseUiObject {
}
