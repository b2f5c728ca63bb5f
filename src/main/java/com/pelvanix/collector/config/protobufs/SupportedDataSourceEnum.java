/*
 * Names eight data source kinds as plain enum constants, with no fields or behaviour.
 */
package com.pelvanix.collector.config.protobufs;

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
