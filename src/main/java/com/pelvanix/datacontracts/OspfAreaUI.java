package com.pelvanix.datacontracts;

public class OspfAreaUI extends PelvanixBaseUiObject {
}
