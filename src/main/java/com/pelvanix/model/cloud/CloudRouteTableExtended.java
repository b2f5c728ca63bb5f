/*
 * Holds a public-cloud route table read from JSON, with its routes nested as CloudRouteExtended
 * objects and its tags as key/value entries; absent lists stay empty rather than null.
 */
package com.pelvanix.model.cloud;

import com.pelvanix.model.common.KeyValue;
import java.util.ArrayList;
import java.util.List;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudRouteTableExtended {
    private String id;
    private String name;
    private String region;
    /**
     * Routes keep their order from the JSON array; nothing here sorts or deduplicates them.
     */
    private List<CloudRouteExtended> routesList = new ArrayList<>();
    private String state;
    /**
     * CloudUtils.getMapfromProtoEntries turns these into a map, with a later duplicate key
     * winning.
     */
    private List<KeyValue> tagsList = new ArrayList<>();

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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public List<CloudRouteExtended> getRoutesList() {
        return routesList;
    }

    public void setRoutesList(List<CloudRouteExtended> routesList) {
        this.routesList = routesList;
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
