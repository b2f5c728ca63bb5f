package com.pelvanix.datacontracts;

public class SegmentRangeUI extends PelvanixBaseUiObject {
}
