package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class FexInfo {
}
