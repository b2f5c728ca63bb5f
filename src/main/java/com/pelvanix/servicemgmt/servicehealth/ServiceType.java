package com.pelvanix.servicemgmt.servicehealth;

/** The services of the platform whose health is reported. */
public enum ServiceType {
    INDEXER
}
