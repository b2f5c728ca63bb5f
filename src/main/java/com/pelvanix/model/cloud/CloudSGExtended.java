/*
 * Holds a public-cloud security group read from JSON by CloudUtils.getCloudSecurityGroup. It
 * points at its network interfaces by id in nicIdsList and at its network by vnetId; keys the
 * class lacks are ignored.
 */
package com.pelvanix.model.cloud;

import com.pelvanix.model.common.KeyValue;
import java.util.ArrayList;
import java.util.List;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudSGExtended {
    private String id;
    private String name;
    /**
     * Holds ids only, not nested interface objects. An absent key leaves the list empty, while a
     * JSON null sets it to null.
     */
    private List<String> nicIdsList = new ArrayList<>();
    private String region;
    private String state;
    /**
     * getMapfromProtoEntries reads these into a map in which a repeated key keeps its last value.
     */
    private List<KeyValue> tagsList = new ArrayList<>();
    private String vnetId;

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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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

    public String getVnetId() {
        return vnetId;
    }

    public void setVnetId(String vnetId) {
        this.vnetId = vnetId;
    }
}
