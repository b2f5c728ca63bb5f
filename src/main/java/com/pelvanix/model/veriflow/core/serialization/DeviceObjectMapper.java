package com.pelvanix.model.veriflow.core.serialization;

public class DeviceObjectMapper {
}
