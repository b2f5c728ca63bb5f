package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXControllers Deployed Count".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXControllersDeployedCountEventUI extends EventBaseUI {
}
