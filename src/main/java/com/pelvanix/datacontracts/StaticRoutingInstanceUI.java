package com.pelvanix.datacontracts;

/**
 * The UI form of "Static Routing Instance".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class StaticRoutingInstanceUI extends PelvanixBaseUiObject {
}
