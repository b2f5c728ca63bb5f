package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.SearchResult;
import com.pelvanix.model.denormalized.SearchStreamRuntime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Entity: search stream runtime data: the objects the stream's search found on its last run.
 */
public class SearchStreamRuntimeData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SearchStreamRuntimeData.config";

    private Set<Reference> results = new LinkedHashSet<>();

    public Set<Reference> getResults() {
        return results;
    }

    public void setResults(Set<Reference> results) {
        this.results = results;
    }

    /** Replaces the results by those of the search run. */
    public void updateResults(SearchStreamRuntime runtime) {
        Set<Reference> newResults = new LinkedHashSet<>();
        for (SearchResult result : runtime.getResultList()) {
            newResults.add(new Reference(ModelKey.create(result.getModelKey()), result.getName()));
        }
        this.results = newResults;
    }

    /** @return the objects the data found, empty for no data */
    public static Set<Reference> getResultEntities(SearchStreamRuntimeData data) {
        return data == null || data.getResults() == null ? Collections.emptySet() : data.getResults();
    }

    /** @return (the objects found now but not before, the objects found before but not now) */
    public static Pair<Set<Reference>, Set<Reference>> getAddedRemoved(SearchStreamRuntimeData oldData,
                                                                       SearchStreamRuntimeData newData) {
        Set<Reference> oldResults = getResultEntities(oldData);
        Set<Reference> newResults = getResultEntities(newData);
        Set<Reference> added = new LinkedHashSet<>(newResults);
        added.removeAll(oldResults);
        Set<Reference> removed = new LinkedHashSet<>(oldResults);
        removed.removeAll(newResults);
        return Pair.of(added, removed);
    }
}
