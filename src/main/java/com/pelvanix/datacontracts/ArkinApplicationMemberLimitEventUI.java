package com.pelvanix.datacontracts;

/**
 * The UI form of the event raised when an application has more members than allowed.
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ArkinApplicationMemberLimitEventUI extends EventBaseUI {
}
