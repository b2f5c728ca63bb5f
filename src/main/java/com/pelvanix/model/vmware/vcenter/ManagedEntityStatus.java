package com.pelvanix.model.vmware.vcenter;

public enum ManagedEntityStatus {
    GREEN;
}
