/*
 * Lists data source kinds as bare constants, with no fields or methods attached to any of them.
 */
package com.pelvanix.saasrpc.interfaces;

public enum SupportedDataSourceEnum {
    AZURE,
    CISCON3K,
    CISCON6K,
    CISCON7K,
    CISCON9K,
    CISCOUCSFI,
    FORCE10MXL10,
    FORCE10S3K,
    FORCE10S4K,
    FORCE10S6K,
    GENERICSWITCH,
    JUNIPERSWITCH,
    NSX,
    NSXT,
    POLICYMANAGER,
    SERVICENOW,
    VCENTER
}
