package com.pelvanix.datacontracts;

public class MetricPointUI extends PelvanixBaseUiObject {
}
