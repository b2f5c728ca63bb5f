package com.pelvanix.datacontracts;

/**
 * The UI form of the event "LBService Node Multiple Nic Found".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class LBServiceNodeMultipleNicFoundEventUI extends EventBaseUI {
}
