package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Firewall Not Installed On Host".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class FirewallNotInstalledOnHostEventUI extends EventBaseUI {
}
