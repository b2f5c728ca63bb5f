package com.pelvanix.datacontracts;

public class IPSetDefinitionMismatchEventUI extends EventBaseUI {
}
