package com.pelvanix.model.core;

/**
 * A layer-2 bridge between a logical switch and a hardware VTEP port.
 */
public class HardwareVTEPL2Bridge extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HardwareVTEPL2Bridge.config";
}
