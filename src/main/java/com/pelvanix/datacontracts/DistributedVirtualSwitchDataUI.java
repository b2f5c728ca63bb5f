package com.pelvanix.datacontracts;

/**
 * The UI form of "Distributed Virtual Switch Data".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class DistributedVirtualSwitchDataUI extends PelvanixBaseUiObject {
}
