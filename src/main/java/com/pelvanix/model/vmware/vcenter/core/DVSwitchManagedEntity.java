package com.pelvanix.model.vmware.vcenter.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.vmware.vcenter.ManagedEntity;

/**
 * The canonical dv switch managed entity as the programs store it in the config store. Its switch
 * is a protobuf message: in JSON it is written in the JSON form of protobuf-java-format.
 */
public class DVSwitchManagedEntity extends ManagedEntity {
    private DVSwitch dvs;

    @JsonIgnore
    public DVSwitch getDvs() {
        return dvs;
    }

    @JsonIgnore
    public void setDvs(DVSwitch dvs) {
        this.dvs = dvs;
    }

    @JsonGetter("dvs")
    @JsonRawValue
    String getDvsJson() {
        return dvs == null ? null : JsonFormat.printToString(dvs);
    }

    @JsonSetter("dvs")
    void setDvsJson(JsonNode json) throws JsonFormat.ParseException {
        if (json == null || json.isNull()) {
            dvs = null;
            return;
        }
        DVSwitch.Builder builder = DVSwitch.newBuilder();
        JsonFormat.merge(json.toString(), builder);
        dvs = builder.build();
    }
}
