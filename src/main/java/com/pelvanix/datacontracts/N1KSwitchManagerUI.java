package com.pelvanix.datacontracts;

/**
 * The UI form of "N1 KSwitch Manager".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class N1KSwitchManagerUI extends PelvanixBaseUiObject {
}
