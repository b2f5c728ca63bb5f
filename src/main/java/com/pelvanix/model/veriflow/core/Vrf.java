package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A routing instance of a device: the interfaces in it and its layer-3 rules by prefix.
 */
public class Vrf {
    private String name;
    private final Set<String> interfaceNames = new LinkedHashSet<>();
    private final Map<String, Layer3Rule> rules = new LinkedHashMap<>();
    private final List<ContextEntry> contexts = new ArrayList<>();

    /** For reading the model back from JSON. */
    private Vrf() {
    }

    public Vrf(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getInterfaceNames() {
        return interfaceNames;
    }

    /** The rules by prefix. */
    public Map<String, Layer3Rule> getRules() {
        return rules;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
