package com.pelvanix.datacontracts;

public class RangeUI extends PelvanixBaseUiObject {
}
