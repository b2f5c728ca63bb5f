package com.pelvanix.model.vmware.nsx.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.underlay.UnderlayHealth;

/**
 * The canonical nsx manager runtime as the programs store it in the config store. Its underlay
 * health is a protobuf message: in JSON it is written in the protobuf JSON form.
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
    String getUnderlayHealthJson() throws InvalidProtocolBufferException {
        return underlayHealth == null ? null : JsonFormat.printer().omittingInsignificantWhitespace().print(underlayHealth);
    }

    @JsonSetter("underlayHealth")
    void setUnderlayHealthJson(JsonNode json) throws InvalidProtocolBufferException {
        UnderlayHealth.Builder builder = UnderlayHealth.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(json.toString(), builder);
        underlayHealth = builder.build();
    }
}
