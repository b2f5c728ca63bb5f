package com.pelvanix.datacontracts;

/**
 * The UI form of "Manager Segment Association".
 * It carries the model key and name, which the converters map by name from the model object.
 */
public class ManagerSegmentAssociationUI extends PelvanixBaseUiObject {
}
