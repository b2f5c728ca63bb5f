package com.pelvanix.datacontracts;

public class VeloCloudProblemEventUI extends EventBaseUI {
}
