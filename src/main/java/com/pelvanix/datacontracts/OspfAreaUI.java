package com.pelvanix.datacontracts;

/**
 * The UI form of "Ospf Area".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class OspfAreaUI extends PelvanixBaseUiObject {
}
