package com.pelvanix.datacontracts;

public class ModuleNotLoadedEventUI extends EventBaseUI {
}
