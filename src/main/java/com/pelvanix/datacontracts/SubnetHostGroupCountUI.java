package com.pelvanix.datacontracts;

public class SubnetHostGroupCountUI extends PelvanixBaseUiObject {
}
