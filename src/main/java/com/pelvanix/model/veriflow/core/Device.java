package com.pelvanix.model.veriflow.core;

/**
 * Cross-part placeholder: the veriflow model's Device, written here only so that the stand-ins under
 * stubs/veriflow compile; the model part holds the full class.
 */
public class Device {
}
