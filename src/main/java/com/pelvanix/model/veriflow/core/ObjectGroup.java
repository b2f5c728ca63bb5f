package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.veriflow.core.enums.ObjectGroupType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named group of addresses that ACL entries match on: its own IP addresses and prefixes and
 * the members of the object groups it includes by name.
 */
public class ObjectGroup {
    private String name;
    private ObjectGroupType type;
    private final Set<String> ipAddresses = new LinkedHashSet<>();
    private final Set<String> objectGroups = new LinkedHashSet<>();

    /** For reading the model back from JSON. */
    private ObjectGroup() {
    }

    public ObjectGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ObjectGroupType getType() {
        return type;
    }

    public void setType(ObjectGroupType type) {
        this.type = type;
    }

    public Set<String> getIpAddresses() {
        return ipAddresses;
    }

    /** The names of the object groups this group includes. */
    public Set<String> getObjectGroups() {
        return objectGroups;
    }
}
