package com.pelvanix.datacontracts;

public class HostDataUI extends PelvanixBaseUiObject {
}
