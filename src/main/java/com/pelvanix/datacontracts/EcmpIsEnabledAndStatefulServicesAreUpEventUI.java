package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Ecmp Is Enabled And Stateful Services Are Up".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class EcmpIsEnabledAndStatefulServicesAreUpEventUI extends EventBaseUI {
}
