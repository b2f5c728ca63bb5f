package com.pelvanix.datacontracts;

public class SwitchPortThresholdEventUI extends EventBaseUI {
}
