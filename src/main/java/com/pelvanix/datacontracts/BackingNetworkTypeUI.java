package com.pelvanix.datacontracts;

public class BackingNetworkTypeUI extends PelvanixBaseUiObject {
}
