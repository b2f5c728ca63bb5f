package com.pelvanix.datacontracts;

public class UnknownEntityUI extends PelvanixBaseUiObject {
}
