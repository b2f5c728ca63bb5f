package com.pelvanix.datacontracts;

public class ServiceUI extends PelvanixBaseUiObject {
}
