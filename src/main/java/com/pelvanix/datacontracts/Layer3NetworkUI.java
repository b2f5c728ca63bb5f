package com.pelvanix.datacontracts;

/**
 * The UI form of "Layer3 Network".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class Layer3NetworkUI extends PelvanixBaseUiObject {
}
