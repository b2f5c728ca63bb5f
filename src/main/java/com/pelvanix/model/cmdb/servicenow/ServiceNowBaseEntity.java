package com.pelvanix.model.cmdb.servicenow;

public class ServiceNowBaseEntity {

    public static final String FieldsEnum = "fieldsenum";
}
