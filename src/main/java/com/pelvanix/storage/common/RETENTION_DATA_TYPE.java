package com.pelvanix.storage.common;

public enum RETENTION_DATA_TYPE {
    CONFIGURATION
}
