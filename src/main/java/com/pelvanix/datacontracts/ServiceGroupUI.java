package com.pelvanix.datacontracts;

public class ServiceGroupUI extends PelvanixBaseUiObject {
}
