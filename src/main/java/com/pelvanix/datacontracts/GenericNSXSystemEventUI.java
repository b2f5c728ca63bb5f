package com.pelvanix.datacontracts;

public class GenericNSXSystemEventUI extends EventBaseUI {
}
