package com.pelvanix.datacontracts;

public class ConnectionTypeUI extends PelvanixBaseUiObject {
}
