package com.pelvanix.model.cmdb;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical CMDB object of the config store, with the relations that lead from it to other CMDB
 * objects.
 */
public class CMDBBaseEntity extends BaseDataEntity {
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
    public enum FieldsEnum {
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
