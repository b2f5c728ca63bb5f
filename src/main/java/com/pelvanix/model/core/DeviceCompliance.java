package com.pelvanix.model.core;

/**
 * A device compliance, as part of the model.
 */
public class DeviceCompliance {
}
