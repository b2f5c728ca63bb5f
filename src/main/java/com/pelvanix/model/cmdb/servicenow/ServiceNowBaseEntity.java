package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.cmdb.CMDBBaseEntity;

/**
 * A canonical ServiceNow CMDB object of the config store, with the CI class it has in ServiceNow.
 */
public class ServiceNowBaseEntity extends CMDBBaseEntity {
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
    public enum FieldsEnum {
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
