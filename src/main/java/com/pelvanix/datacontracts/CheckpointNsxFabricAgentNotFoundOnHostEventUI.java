package com.pelvanix.datacontracts;

public class CheckpointNsxFabricAgentNotFoundOnHostEventUI extends EventBaseUI {
}
