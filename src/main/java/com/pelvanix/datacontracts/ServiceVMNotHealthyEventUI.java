package com.pelvanix.datacontracts;

public class ServiceVMNotHealthyEventUI extends EventBaseUI {
}
