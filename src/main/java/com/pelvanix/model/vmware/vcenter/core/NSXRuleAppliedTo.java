package com.pelvanix.model.vmware.vcenter.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.io.IOException;

/**
 * The canonical nsx rule applied to as the programs store it in the config store.
 */
public class NSXRuleAppliedTo extends BaseDataEntity {

    private static final ObjectMapper MAPPER = new ObjectMapper();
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

    /** @return whether an applied-to value stands for any object */
    public static boolean isAny(String value) {
        return value == null || "ANY".equalsIgnoreCase(value);
    }

    /** @return the applied-to written as JSON by {@link #serializeString} */
    public static NSXRuleAppliedTo deserializeString(String json) {
        try {
            return MAPPER.readValue(json, NSXRuleAppliedTo.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an applied-to: " + json, e);
        }
    }

    /** @return the applied-to as JSON */
    public String serializeString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write applied-to " + getValue(), e);
        }
    }
}
