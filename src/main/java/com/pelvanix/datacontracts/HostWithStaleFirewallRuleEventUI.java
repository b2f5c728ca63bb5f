package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Host With Stale Firewall Rule".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class HostWithStaleFirewallRuleEventUI extends EventBaseUI {
}
