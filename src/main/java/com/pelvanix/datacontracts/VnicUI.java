package com.pelvanix.datacontracts;

public class VnicUI extends PelvanixBaseUiObject {
}
