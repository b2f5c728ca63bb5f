package com.pelvanix.model.cmdb;

/**
 * A CMDB (ServiceNow) object as the collector sends it (read from JSON).
 */
public class CMDBBaseEntity {

    public static final String FieldsEnum = "fieldsenum";
}
