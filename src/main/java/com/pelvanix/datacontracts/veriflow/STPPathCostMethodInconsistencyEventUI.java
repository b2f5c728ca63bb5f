package com.pelvanix.datacontracts.veriflow;

import com.pelvanix.datacontracts.EventBaseUI;

/**
 * The UI form of the event "STPPath Cost Method Inconsistency".
 * It carries the common event fields, which the converters map by name from the event.
 */
public class STPPathCostMethodInconsistencyEventUI extends EventBaseUI {
}
