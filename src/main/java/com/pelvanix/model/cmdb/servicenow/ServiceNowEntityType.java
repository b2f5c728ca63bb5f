package com.pelvanix.model.cmdb.servicenow;

/**
 * The values of ServiceNowEntityType of the CMDB (ServiceNow) model.
 */
public enum ServiceNowEntityType {
    NW_ADAPTER,
    RELATION
}
