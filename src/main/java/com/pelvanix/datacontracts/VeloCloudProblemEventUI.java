package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Velo Cloud Problem".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class VeloCloudProblemEventUI extends EventBaseUI {
}
