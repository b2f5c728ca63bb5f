package com.pelvanix.model.vmware.nsx.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.underlay.UnderlayHealth;

/**
 * The canonical nsx manager runtime as the programs store it in the config store. Its underlay
 * health is a protobuf message: in JSON it is written in the JSON form of protobuf-java-format.
 */
public class NSXManagerRuntime extends BaseDataEntity {
    private UnderlayHealth underlayHealth;

    @JsonIgnore
    public UnderlayHealth getUnderlayHealth() {
        return underlayHealth;
    }

    @JsonIgnore
    public void setUnderlayHealth(UnderlayHealth underlayHealth) {
        this.underlayHealth = underlayHealth;
    }

    @JsonGetter("underlayHealth")
    @JsonRawValue
    String getUnderlayHealthJson() {
        return underlayHealth == null ? null : JsonFormat.printToString(underlayHealth);
    }

    @JsonSetter("underlayHealth")
    void setUnderlayHealthJson(JsonNode json) throws JsonFormat.ParseException {
        if (json == null || json.isNull()) {
            underlayHealth = null;
            return;
        }
        UnderlayHealth.Builder builder = UnderlayHealth.newBuilder();
        JsonFormat.merge(json.toString(), builder);
        underlayHealth = builder.build();
    }
}
