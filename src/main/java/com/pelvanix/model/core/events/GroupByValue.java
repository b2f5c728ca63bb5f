/*
 * Data entity pairing a string value with a host reference and an ordered list of PropertyPair
 * groups. Its ENTITY_TYPE follows a different naming pattern from the event classes here and ends
 * in .config.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: group by value.
 */
public class GroupByValue extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.events.GroupByValue.config";

    private List<PropertyPair> groups = new ArrayList<>();
    private Reference host;
    private String value;

    public List<PropertyPair> getGroups() {
        return groups;
    }

    public void setGroups(List<PropertyPair> groups) {
        this.groups = groups;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Appends through getGroups, so duplicates and call order are kept in whichever list was last
     * set.
     */
    public void addGroup(PropertyPair value) {
        getGroups().add(value);
    }
}
