package com.pelvanix.latency;

public enum InterfaceType {
    UNKNOWN
}
