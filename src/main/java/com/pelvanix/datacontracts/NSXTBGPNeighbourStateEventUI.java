package com.pelvanix.datacontracts;

public class NSXTBGPNeighbourStateEventUI extends EventBaseUI {
}
