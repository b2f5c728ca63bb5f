package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericRuleAppliedToData extends BaseDataEntity {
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

    /**
     * @return true when a rule's applied-to name means every target: none given, or "Any"
     *         (any case)
     */
    public static boolean isAny(String name) {
        return name == null || name.trim().isEmpty() || "any".equalsIgnoreCase(name.trim());
    }
}
