package com.pelvanix.datacontracts;

/**
 * The UI form of "Ip Address".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class IpAddressUI extends PelvanixBaseUiObject {
}
