package com.pelvanix.datacontracts;

public class LatencyProblemEventUI extends EventBaseUI {
}
