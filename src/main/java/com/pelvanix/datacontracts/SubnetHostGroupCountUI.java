package com.pelvanix.datacontracts;

/**
 * The UI form of "Subnet Host Group Count".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class SubnetHostGroupCountUI extends PelvanixBaseUiObject {
}
