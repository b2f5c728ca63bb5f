package com.pelvanix.model.cloud;

/**
 * The values of CloudVendorType of the public-cloud model.
 */
public enum CloudVendorType {
    AZURE
}
