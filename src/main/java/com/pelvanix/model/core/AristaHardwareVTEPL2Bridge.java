package com.pelvanix.model.core;

/**
 * Entity: arista hardware VTEPL2 bridge.
 */
public class AristaHardwareVTEPL2Bridge extends HardwareVTEPL2Bridge {
}
