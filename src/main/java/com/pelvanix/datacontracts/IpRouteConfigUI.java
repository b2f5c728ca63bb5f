package com.pelvanix.datacontracts;

/**
 * The UI form of "Ip Route Config".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class IpRouteConfigUI extends PelvanixBaseUiObject {
}
