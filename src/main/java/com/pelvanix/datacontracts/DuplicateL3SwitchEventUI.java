package com.pelvanix.datacontracts;

public class DuplicateL3SwitchEventUI extends EventBaseUI {
}
