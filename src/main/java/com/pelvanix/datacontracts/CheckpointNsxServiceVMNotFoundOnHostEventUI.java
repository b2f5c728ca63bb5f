package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Checkpoint Nsx Service VMNot Found On Host".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class CheckpointNsxServiceVMNotFoundOnHostEventUI extends EventBaseUI {
}
