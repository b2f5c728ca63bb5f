package com.pelvanix.datacontracts;

public class VTEPMissingEventUI extends EventBaseUI {
}
