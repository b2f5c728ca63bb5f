package com.pelvanix.datacontracts;

public class NSXTNoTzAttachedOnTnEventUI extends EventBaseUI {
}
