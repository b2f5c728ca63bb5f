package com.pelvanix.datacontracts;

public class ResourcePoolUI extends PelvanixBaseUiObject {
}
