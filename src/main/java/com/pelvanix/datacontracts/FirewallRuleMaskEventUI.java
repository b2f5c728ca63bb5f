package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Firewall Rule Mask".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class FirewallRuleMaskEventUI extends EventBaseUI {
}
