package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.cmdb.CMDBBaseEntity;

/**
 * A CMDB (ServiceNow) object of the config store, of a ServiceNow configuration item class.
 */
public abstract class ServiceNowBaseEntity extends CMDBBaseEntity {

    private String ciClass;

    public String getCiClass() {
        return ciClass;
    }

    public void setCiClass(String ciClass) {
        this.ciClass = ciClass;
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        CICLASS("ciClass");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
