package com.pelvanix.datacontracts;

public class PortOperationalDownEventUI extends EventBaseUI {
}
