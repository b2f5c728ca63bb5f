package com.pelvanix.datacontracts;

public class EdgeNotDeployedEventUI extends EventBaseUI {
}
