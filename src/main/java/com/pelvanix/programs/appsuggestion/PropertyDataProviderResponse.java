/*
 * Stores property values per model key and property name. Each cell is a set of strings that grows
 * as more entries arrive for the same pair.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyDataProviderResponse {
    private final Table<String, String, Set<String>> propertyTable;

    public PropertyDataProviderResponse() {
        this.propertyTable = HashBasedTable.create();
    }

    public void addEntry(String modelKey, String propertyName, String propertyValue) {
        if (this.propertyTable.contains(modelKey, propertyName)) {
            this.propertyTable.get(modelKey, propertyName).add(propertyValue);
        } else {
            Set<String> propertySet = new HashSet<String>();
            propertySet.add(propertyValue);
            this.propertyTable.put(modelKey, propertyName, propertySet);
        }
    }

    public void addEntry(String modelKey, String propertyName, Set<String> propertyValues) {
        if (this.propertyTable.contains(modelKey, propertyName)) {
            this.propertyTable.get(modelKey, propertyName).addAll(propertyValues);
        } else {
            // The passed set itself becomes the cell, so later addEntry calls for this pair add
            // into the caller's set.
            this.propertyTable.put(modelKey, propertyName, propertyValues);
        }
    }

    /**
     * Guava returns a live column view keyed by model key, which holds only the keys that have
     * this property.
     */
    public Map<String, Set<String>> getPropertyMap(String propertyName) {
        return this.propertyTable.column(propertyName);
    }

    public Table<String, String, Set<String>> getPropertyTable() {
        return this.propertyTable;
    }
}
