package com.pelvanix.datacontracts;

/**
 * The UI form of the event "K8 SBase".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class K8SBaseEventUI extends EventBaseUI {
}
