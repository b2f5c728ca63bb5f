package com.pelvanix.datacontracts;

public class NSXEcmpEdgeDownEventUI extends EventBaseUI {
}
