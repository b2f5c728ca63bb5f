package com.pelvanix.datacontracts;

/**
 * The UI form of "Authentication".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class AuthenticationUI extends PelvanixBaseUiObject {
}
