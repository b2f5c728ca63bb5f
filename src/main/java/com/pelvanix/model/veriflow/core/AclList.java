package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.veriflow.core.enums.AclListLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of ACL entries of a device at one layer; interfaces name the lists they
 * apply inbound and outbound. The first entry that matches decides.
 */
public class AclList {
    private String description;
    private AclListLayer layer;
    private String name;
    private final List<AclEntry> entries = new ArrayList<>();
    private final List<ContextEntry> contexts = new ArrayList<>();

    /** For reading the model back from JSON. */
    private AclList() {
    }

    public AclList(String description, AclListLayer layer, String name) {
        this.description = description;
        this.layer = layer;
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public AclListLayer getLayer() {
        return layer;
    }

    public String getName() {
        return name;
    }

    public List<AclEntry> getEntries() {
        return entries;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
