package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Controller Sys Log Server".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ControllerSysLogServerEventUI extends EventBaseUI {
}
