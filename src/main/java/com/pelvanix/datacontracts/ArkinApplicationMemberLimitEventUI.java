package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Arkin Application Member Limit".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class ArkinApplicationMemberLimitEventUI extends EventBaseUI {
}
