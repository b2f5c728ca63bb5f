package com.pelvanix.model.cmdb.servicenow;

public enum ServiceNowEntityType {
    NW_ADAPTER,
    RELATION
}
