package com.pelvanix.datacontracts;

public class BackingNetworkUi extends PelvanixBaseUiObject {
}
