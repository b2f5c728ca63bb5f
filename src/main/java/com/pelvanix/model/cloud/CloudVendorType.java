package com.pelvanix.model.cloud;

public enum CloudVendorType {
    AZURE
}
