package com.pelvanix.model.cmdb.servicenow;

public class ServiceNowBaseEntity {
}
