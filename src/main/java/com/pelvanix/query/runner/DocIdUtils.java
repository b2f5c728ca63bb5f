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
                String key = d.customerId + ":" + d.objectType + ":" + d.objectId + (keepVersions ? "@" + d.timestamp : "");
                if (seen.add(key)) {
                    merged.add(d);
                }
            }
        }
        return new DocIds(merged);
    }

    /**
     * Appends to target the documents of source, in order, that target does not hold yet: each object
     * once, or each version (object and time) once when keepVersions or the target keeps versions.
     * Documents of another customer than the target's are left out.
     */
    public static void addAll(DocIds target, DocIds source, boolean keepVersions) {
        if (DocIds.isNullOrEmpty(source)) {
            return;
        }
        boolean versions = keepVersions || target.keepVersions;
        Set<String> seen = new HashSet<>();
        for (DocIds.DocId d : target.getDocs()) {
            seen.add(docKey(d, versions));
        }
        for (DocIds.DocId d : source.getDocs()) {
            if ((target.customerId < 0 || d.customerId == target.customerId) && seen.add(docKey(d, versions))) {
                target.add(d);
            }
        }
    }

    private static String docKey(DocIds.DocId d, boolean keepVersions) {
        return d.customerId + ":" + d.objectType + ":" + d.objectId + (keepVersions ? "@" + d.timestamp : "");
    }

    /** @return the documents ordered by version time (newest first for DESC), at most max of them */
    public static DocIds sortByTsAndTrim(DocIds docIds, com.pelvanix.metricseval.SortSpec.Dir dir, int max) {
        List<DocIds.DocId> docs = new ArrayList<>(docIds == null ? new ArrayList<>() : docIds.getDocs());
        java.util.Comparator<DocIds.DocId> byTs = java.util.Comparator.comparingLong(d -> d.timestamp);
        docs.sort(dir == com.pelvanix.metricseval.SortSpec.Dir.DESC ? byTs.reversed() : byTs);
        return new DocIds(docs.subList(0, Math.min(docs.size(), Math.max(0, max))));
    }
}
