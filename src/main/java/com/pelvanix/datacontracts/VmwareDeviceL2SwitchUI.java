package com.pelvanix.datacontracts;

/**
 * The UI form of the virtual L2 switch of a host.
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class VmwareDeviceL2SwitchUI extends PelvanixBaseUiObject {
}
