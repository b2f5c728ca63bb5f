package com.pelvanix.datacontracts;

public class PanNsxServiceApplianceViewMismatchEventUI extends EventBaseUI {
}
