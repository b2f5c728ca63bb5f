package com.pelvanix.query.runner;

import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers over search results.
 */
public final class DocIdUtils {

    private DocIdUtils() {
    }

    /** @return the model key of the first document, or null when there is none */
    public static ModelKey getFirstDocMk(DocIds docIds) {
        if (DocIds.isNullOrEmpty(docIds)) {
            return null;
        }
        DocIds.DocId d = docIds.get(0);
        return new ModelKey(d.customerId, d.objectType, d.objectId);
    }

    public static String getFirstDocMkStr(DocIds docIds) {
        ModelKey mk = getFirstDocMk(docIds);
        return mk == null ? null : mk.getKey();
    }

    /** @return the values of the property in the first document (empty when there is none) */
    public static Set<Object> getFirstDocField(DocIds docIds, String property) {
        if (DocIds.isNullOrEmpty(docIds)) {
            return new LinkedHashSet<>();
        }
        Set<Object> values = docIds.get(0).fields.get(property);
        return values == null ? new LinkedHashSet<>() : values;
    }

    /**
     * @return the documents of all the lists in order, each object once (its first document); with
     * keepVersions, each object version (object and time) once
     */
    public static DocIds mergeAndDedup(Collection<DocIds> lists, boolean keepVersions) {
        Set<String> seen = new HashSet<>();
        List<DocIds.DocId> merged = new ArrayList<>();
        for (DocIds list : lists) {
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                DocIds.DocId d = list.get(i);
                if (seen.add(key(d, keepVersions))) {
                    merged.add(d);
                }
            }
        }
        return new DocIds(merged);
    }

    /**
     * Appends the documents of from to into, in order; with dedup, only those whose object (whose
     * object version, when into is versioned) into does not hold yet.
     */
    public static void addAll(DocIds into, DocIds from, boolean dedup) {
        if (from == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        if (dedup) {
            for (DocIds.DocId d : into.getDocs()) {
                seen.add(key(d, into.isVersioned()));
            }
        }
        for (DocIds.DocId d : from.getDocs()) {
            if (!dedup || seen.add(key(d, into.isVersioned()))) {
                into.add(d);
            }
        }
    }

    private static String key(DocIds.DocId d, boolean withVersion) {
        return d.customerId + ":" + d.objectType + ":" + d.objectId + (withVersion ? "@" + d.timestamp : "");
    }

    /** @return the documents ordered by version time (newest first for DESC), at most max of them */
    public static DocIds sortByTsAndTrim(DocIds docIds, com.pelvanix.metricseval.SortSpec.Dir dir, int max) {
        List<DocIds.DocId> docs = new ArrayList<>(docIds == null ? new ArrayList<>() : docIds.getDocs());
        java.util.Comparator<DocIds.DocId> byTs = java.util.Comparator.comparingLong(d -> d.timestamp);
        docs.sort(dir == com.pelvanix.metricseval.SortSpec.Dir.DESC ? byTs.reversed() : byTs);
        return new DocIds(docs.subList(0, Math.min(docs.size(), Math.max(0, max))));
    }
}
