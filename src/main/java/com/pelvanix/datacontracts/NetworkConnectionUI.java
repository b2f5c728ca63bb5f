package com.pelvanix.datacontracts;

public class NetworkConnectionUI extends PelvanixBaseUiObject {
}
