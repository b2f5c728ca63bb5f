package com.pelvanix.datacontracts.ip.subnet;

import com.pelvanix.datacontracts.PelvanixBaseUiObject;

public class UserDefinedSubnetUI extends PelvanixBaseUiObject {
}
