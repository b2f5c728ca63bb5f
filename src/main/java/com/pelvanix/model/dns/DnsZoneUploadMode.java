package com.pelvanix.model.dns;

/**
 * The values of DnsZoneUploadMode of the DNS model.
 */
public enum DnsZoneUploadMode {
    DELETE
}
