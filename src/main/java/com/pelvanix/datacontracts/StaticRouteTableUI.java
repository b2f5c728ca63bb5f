package com.pelvanix.datacontracts;

/**
 * The UI form of "Static Route Table".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class StaticRouteTableUI extends PelvanixBaseUiObject {
}
