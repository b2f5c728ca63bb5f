package com.pelvanix.datacontracts;

public class EntityDiscoveryChangeEventUI extends EventBaseUI {
}
