package com.pelvanix.datacontracts;

public class NSXOspfNeighborDownEventUI extends EventBaseUI {
}
