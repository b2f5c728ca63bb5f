package com.pelvanix.datacontracts.infra;

import com.pelvanix.datacontracts.EventBaseUI;

/**
 * The UI form of the event "NIDSIdentification Change".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NIDSIdentificationChangeEventUI extends EventBaseUI {
}
