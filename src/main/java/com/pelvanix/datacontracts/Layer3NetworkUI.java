package com.pelvanix.datacontracts;

public class Layer3NetworkUI extends PelvanixBaseUiObject {
}
