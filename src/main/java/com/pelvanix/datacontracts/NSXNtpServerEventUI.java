package com.pelvanix.datacontracts;

public class NSXNtpServerEventUI extends EventBaseUI {
}
