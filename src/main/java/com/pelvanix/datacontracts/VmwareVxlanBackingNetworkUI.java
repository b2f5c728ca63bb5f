package com.pelvanix.datacontracts;

/**
 * The UI form of a VXLAN backing network.
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class VmwareVxlanBackingNetworkUI extends PelvanixBaseUiObject {
}
