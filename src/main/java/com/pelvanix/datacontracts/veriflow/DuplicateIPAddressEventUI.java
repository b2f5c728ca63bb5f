package com.pelvanix.datacontracts.veriflow;

import com.pelvanix.datacontracts.EventBaseUI;

/**
 * The UI form of the event "Duplicate IPAddress".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class DuplicateIPAddressEventUI extends EventBaseUI {
}
