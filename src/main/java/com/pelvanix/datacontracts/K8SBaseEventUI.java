package com.pelvanix.datacontracts;

public class K8SBaseEventUI extends EventBaseUI {
}
