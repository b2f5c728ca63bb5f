package com.pelvanix.datacontracts;

public class CheckpointGatewaySicStatusNotCommunicatingEventUI extends EventBaseUI {
}
