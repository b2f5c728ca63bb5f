package com.pelvanix.datacontracts;

public class NSXComponentDataUI extends PelvanixBaseUiObject {
}
