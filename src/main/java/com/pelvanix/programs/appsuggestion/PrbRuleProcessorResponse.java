/*
 * Collects the output of a rule run: parameter value lists per matched model key, and the set of
 * keys that matched nothing.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container to hold matched modelKeys and their appropriate parameter
 * values
 */
public class PrbRuleProcessorResponse {
    /**
     * This is a multimap, so one model key may hold several entries, kept in insertion order; each
     * entry is a list of parameter value lists.
     */
    private ArrayListMultimap<String, List<List<String>>> parameterTable;
    private Set<String> unmatchedModelKeys;

    public PrbRuleProcessorResponse() {
        this.parameterTable = ArrayListMultimap.create();
        this.unmatchedModelKeys = new HashSet<>();
    }

    public void addMatchedEntry(String modelKey, List<List<String>> parameterValues) {
        this.parameterTable.put(modelKey, parameterValues);
    }

    /**
     * Appends the other response's entries after this one's and unions the unmatched keys; the
     * other response itself is not modified.
     */
    public void merge(PrbRuleProcessorResponse response) {
        this.parameterTable.putAll(response.getParameterTable());
        this.unmatchedModelKeys.addAll(response.getUnmatchedModelKeys());
    }

    public void addUnmatchedEntry(String modelKey) {
        this.unmatchedModelKeys.add(modelKey);
    }

    public void addUnmatchedEntry(List<String> modelKeys) {
        this.unmatchedModelKeys.addAll(modelKeys);
    }

    public ArrayListMultimap<String, List<List<String>>> getParameterTable() {
        return this.parameterTable;
    }

    public Set<String> getUnmatchedModelKeys() {
        return this.unmatchedModelKeys;
    }
}
