package com.pelvanix.model.core;

/**
 * Entity: N5K device runtime, the runtime (MAC address table) of a Nexus switch, read as an L3
 * switch's runtime by the layer-2 programs.
 */
public class N5KDeviceRuntime extends L3SwitchDeviceRuntime {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.N5KDeviceRuntime.config";
}
