package com.pelvanix.datacontracts;

public class GenericEntityUI extends PelvanixBaseUiObject {
}
