package com.pelvanix.model.firewall;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class RuleSet {
}
