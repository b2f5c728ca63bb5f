package com.pelvanix.model.dns;

public enum DnsZoneUploadMode {
    DELETE
}
