/*
 * Holds one named group: the parameter values that define it, the model keys that belong to it,
 * and a flag marking the catch-all group of keys that no rule matched. Both constructors copy the
 * given collections into new lists, so the caller may reuse its own collections afterwards. The
 * getters return those internal lists themselves.
 */
package com.pelvanix.programs.appsuggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PrbGroup {
    private final String name;
    private final List<String> parameters;
    private final List<String> modelKeys;
    private boolean isUnmatched;

    public PrbGroup(String name, Collection<String> parameters, Collection<String> modelKeys) {
        this.parameters = new ArrayList<>();
        this.modelKeys = new ArrayList<>();
        this.isUnmatched = false;
        this.name = name;
        this.parameters.addAll(parameters);
        this.modelKeys.addAll(modelKeys);
    }

    /**
     * Used for groups that have no parameter values, leaving the parameter list empty.
     */
    public PrbGroup(String name, Collection<String> modelKeys) {
        this.parameters = new ArrayList<>();
        this.modelKeys = new ArrayList<>();
        this.isUnmatched = false;
        this.name = name;
        this.modelKeys.addAll(modelKeys);
    }

    public String getName() {
        return this.name;
    }

    public List<String> getParameters() {
        return this.parameters;
    }

    public List<String> getModelKeys() {
        return this.modelKeys;
    }

    public boolean isUnmatched() {
        return this.isUnmatched;
    }

    public void setUnmatched(boolean unmatched) {
        this.isUnmatched = unmatched;
    }
}
