package com.pelvanix.datacontracts;

public class CheckpointNsxServiceApplianceViewMismatchEventUI extends EventBaseUI {
}
