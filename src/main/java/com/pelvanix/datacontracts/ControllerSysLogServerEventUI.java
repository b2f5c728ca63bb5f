package com.pelvanix.datacontracts;

public class ControllerSysLogServerEventUI extends EventBaseUI {
}
