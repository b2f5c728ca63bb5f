package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Advertised Subnets Failed".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class AdvertisedSubnetsFailedEventUI extends EventBaseUI {
}
