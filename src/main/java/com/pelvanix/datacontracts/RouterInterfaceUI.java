package com.pelvanix.datacontracts;

/**
 * The UI form of "Router Interface".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class RouterInterfaceUI extends PelvanixBaseUiObject {
}
