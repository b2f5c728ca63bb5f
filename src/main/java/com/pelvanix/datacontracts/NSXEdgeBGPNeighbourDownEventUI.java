package com.pelvanix.datacontracts;

public class NSXEdgeBGPNeighbourDownEventUI extends EventBaseUI {
}
