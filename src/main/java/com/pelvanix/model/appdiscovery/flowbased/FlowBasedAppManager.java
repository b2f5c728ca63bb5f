package com.pelvanix.model.appdiscovery.flowbased;

/**
 * A application discovery object as the collector sends it (read from JSON).
 */
public class FlowBasedAppManager {
}
