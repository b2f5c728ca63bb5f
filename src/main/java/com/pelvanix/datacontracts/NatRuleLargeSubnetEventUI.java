package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Nat Rule Large Subnet".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NatRuleLargeSubnetEventUI extends EventBaseUI {
}
