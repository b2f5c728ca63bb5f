package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXFirewall Default Allow All Rules".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXFirewallDefaultAllowAllRulesEventUI extends EventBaseUI {
}
