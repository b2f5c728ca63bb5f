package com.pelvanix.model.cmdb;

import java.util.HashSet;
import java.util.Set;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A CMDB object of the config store: a node of the CMDB graph, with the relations that leave it.
 */
public abstract class CMDBBaseEntity extends BaseDataEntity {

    private Set<CMDBRelation> outboundRelationships = new HashSet<>();

    public Set<CMDBRelation> getOutboundRelationships() {
        return outboundRelationships;
    }

    public void setOutboundRelationships(Set<CMDBRelation> outboundRelationships) {
        this.outboundRelationships = outboundRelationships;
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        OUTBOUNDRELATIONSHIPS("outboundRelationships");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
