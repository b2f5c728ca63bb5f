package com.pelvanix.datacontracts;

/**
 * The UI form of "Virtual Switch Domain".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class VirtualSwitchDomainUI extends PelvanixBaseUiObject {
}
