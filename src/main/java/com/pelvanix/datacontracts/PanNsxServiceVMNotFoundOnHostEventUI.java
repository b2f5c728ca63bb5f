package com.pelvanix.datacontracts;

public class PanNsxServiceVMNotFoundOnHostEventUI extends EventBaseUI {
}
