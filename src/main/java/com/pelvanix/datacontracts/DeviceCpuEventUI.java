package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Device Cpu".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class DeviceCpuEventUI extends EventBaseUI {
}
