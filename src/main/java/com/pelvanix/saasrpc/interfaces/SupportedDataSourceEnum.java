package com.pelvanix.saasrpc.interfaces;

public enum SupportedDataSourceEnum {
    AZURE,
    CISCOUCSFI,
    GENERICSWITCH,
    NSX,
    NSXT,
    POLICYMANAGER,
    SERVICENOW,
    VCENTER
}
