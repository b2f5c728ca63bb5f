package com.pelvanix.datacontracts;

public class VCManagerUI extends PelvanixBaseUiObject {
}
