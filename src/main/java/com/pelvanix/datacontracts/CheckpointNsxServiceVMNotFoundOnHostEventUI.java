package com.pelvanix.datacontracts;

public class CheckpointNsxServiceVMNotFoundOnHostEventUI extends EventBaseUI {
}
