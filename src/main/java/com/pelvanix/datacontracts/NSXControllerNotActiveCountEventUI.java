package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXController Not Active Count".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXControllerNotActiveCountEventUI extends EventBaseUI {
}
