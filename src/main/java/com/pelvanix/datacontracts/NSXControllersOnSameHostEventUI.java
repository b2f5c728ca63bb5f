package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXControllers On Same Host".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXControllersOnSameHostEventUI extends EventBaseUI {
}
