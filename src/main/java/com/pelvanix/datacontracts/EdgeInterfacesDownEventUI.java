package com.pelvanix.datacontracts;

public class EdgeInterfacesDownEventUI extends EventBaseUI {
}
