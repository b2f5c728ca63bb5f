package com.pelvanix.model.cmdb.servicenow;

/**
 * A CMDB (ServiceNow) object as the collector sends it (read from JSON).
 */
public class ServiceNowBaseEntity {

    public static final String FieldsEnum = "fieldsenum";
}
