package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyAction {
}
