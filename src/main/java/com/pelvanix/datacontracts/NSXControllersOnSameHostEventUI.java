package com.pelvanix.datacontracts;

public class NSXControllersOnSameHostEventUI extends EventBaseUI {
}
