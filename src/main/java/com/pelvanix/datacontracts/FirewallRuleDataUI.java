package com.pelvanix.datacontracts;

/**
 * The UI form of "Firewall Rule Data".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class FirewallRuleDataUI extends PelvanixBaseUiObject {
}
