package com.pelvanix.datacontracts;

/**
 * The UI form of "Vmware Vxlan Backing Network".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class VmwareVxlanBackingNetworkUI extends PelvanixBaseUiObject {
}
