package com.pelvanix.datacontracts;

public class NSXManagerUI extends PelvanixBaseUiObject {
}
