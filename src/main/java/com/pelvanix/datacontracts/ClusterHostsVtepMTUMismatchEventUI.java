package com.pelvanix.datacontracts;

public class ClusterHostsVtepMTUMismatchEventUI extends EventBaseUI {
}
