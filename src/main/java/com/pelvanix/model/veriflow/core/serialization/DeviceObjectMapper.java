package com.pelvanix.model.veriflow.core.serialization;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class DeviceObjectMapper {
}
