package com.pelvanix.datacontracts;

/**
 * The UI form of the event "NSXTNo Tz Attached On Tn".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class NSXTNoTzAttachedOnTnEventUI extends EventBaseUI {
}
