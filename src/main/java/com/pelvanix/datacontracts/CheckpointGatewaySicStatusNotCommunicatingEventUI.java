package com.pelvanix.datacontracts;

/**
 * The UI form of the event "Checkpoint Gateway Sic Status Not Communicating".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class CheckpointGatewaySicStatusNotCommunicatingEventUI extends EventBaseUI {
}
