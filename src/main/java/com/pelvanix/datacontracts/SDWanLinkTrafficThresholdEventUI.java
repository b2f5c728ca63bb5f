package com.pelvanix.datacontracts;

/**
 * The UI form of the event "SDWan Link Traffic Threshold".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class SDWanLinkTrafficThresholdEventUI extends EventBaseUI {
}
