package com.pelvanix.datacontracts;

public class ModuleUnhealthyEventUI extends EventBaseUI {
}
