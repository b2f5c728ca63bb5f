package com.pelvanix.datacontracts.ip.subnet;

import com.pelvanix.datacontracts.PelvanixBaseUiObject;

/**
 * The UI form of "User Defined Subnet".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class UserDefinedSubnetUI extends PelvanixBaseUiObject {
}
