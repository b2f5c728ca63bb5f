package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class NSXRuleAppliedTo extends BaseDataEntity {
    private Reference entityRef;
    private String isValid;
    private String type;
    private String value;

    public Reference getEntityRef() {
        return entityRef;
    }

    public void setEntityRef(Reference entityRef) {
        this.entityRef = entityRef;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
