package com.pelvanix.datacontracts;

public class HostVtepEventUI extends EventBaseUI {
}
