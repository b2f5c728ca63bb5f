package com.pelvanix.datacontracts;

/**
 * The UI form of "Unknown Entity".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class UnknownEntityUI extends PelvanixBaseUiObject {
}
