package com.pelvanix.datacontracts;

public class DuplexTypeUI extends PelvanixBaseUiObject {
}
