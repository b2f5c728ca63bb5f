package com.pelvanix.datacontracts;

public class PanNsxFabricAgentNotFoundOnHostEventUI extends EventBaseUI {
}
