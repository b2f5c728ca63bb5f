package com.pelvanix.model.cmdb;

public class CMDBBaseEntity {

    public static final String FieldsEnum = "fieldsenum";
}
