package com.pelvanix.datacontracts;

/**
 * The UI form of "Vlan".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class VlanUI extends PelvanixBaseUiObject {
}
