/*
 * Holds a public-cloud virtual machine as CloudUtils.getCloudVM reads it from JSON, linking to its
 * network by cloudNetwork and to its interfaces by the ids in nicIdsList.
 */
package com.pelvanix.model.cloud;

import com.pelvanix.model.common.KeyValue;
import java.util.ArrayList;
import java.util.List;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudVMExtended {
    private String cloudNetwork;
    private String id;
    private String name;
    private List<String> nicIdsList = new ArrayList<>();
    private String osType;
    /**
     * Kept apart from state, and like it stored as the text received.
     */
    private String powerState;
    private String region;
    /**
     * CloudUtils derives vCPUs and memory from this name. "Standard_D4s_v3" matches family D with
     * 4 vCPUs, which gives 4 CPUs and, at 4 GB per vCPU, 16 GB; a null size or a name the pattern
     * misses gives 0 for both.
     */
    private String size;
    private String state;
    /**
     * getMapfromProtoEntries maps these in order, with a repeated key keeping its last value; a
     * null list gives an empty map.
     */
    private List<KeyValue> tagsList = new ArrayList<>();

    public String getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(String cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getNicIdsList() {
        return nicIdsList;
    }

    public void setNicIdsList(List<String> nicIdsList) {
        this.nicIdsList = nicIdsList;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<KeyValue> getTagsList() {
        return tagsList;
    }

    public void setTagsList(List<KeyValue> tagsList) {
        this.tagsList = tagsList;
    }
}
