package com.pelvanix.datacontracts;

/**
 * The UI form of the event "VMCEntity Limit Exceeded Base".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VMCEntityLimitExceededBaseEventUI extends EventBaseUI {
}
