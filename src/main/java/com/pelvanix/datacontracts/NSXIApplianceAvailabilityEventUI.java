package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXIAppliance Availability".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXIApplianceAvailabilityEventUI extends EventBaseUI {
}
