package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Firewall Membership Change".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class FirewallMembershipChangeEventUI extends EventBaseUI {
}
