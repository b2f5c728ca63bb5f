package com.pelvanix.datacontracts;

public class PropertyChangeUI extends PelvanixBaseUiObject {
}
