/*
 * Walks documents once, skipping those the filter rejects, and feeds an AggregationResult through
 * two descriptor passes per document. Group-by descriptors bucket aggregation property values
 * under each value of a group property, or under a single bucket for documents lacking it. Exists
 * descriptors pair the values of two properties and record every pair together with the document's
 * relation property values. Alternate names can replace real values so that many documents
 * collapse into one group or one exists entry.
 */
package com.pelvanix.programs.search;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.storage.flowstore.Document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregationUtils {


    /**
     * The main code that is used to perform generic aggregation. Documents rejected by the filter are skipped;
     * for each ExistsDescriptor the cartesian product of the two property value sets is added to the result.
     */
    public AggregationResult aggregate(Iterable<Document> docs, Set<GroupByDescriptor> groupBySet, Set<ExistsDescriptor> existSet, Filter<Document,Boolean> filter) {
        AggregationResult result = new AggregationResult();
        // Shared with the filter tree to cache sub-results; cleared after each document so cached
        // answers never carry over to the next one.
        Map<Integer, Boolean> memoizationMap = new HashMap<>();

        for (Document doc : docs) {
            // A null filter accepts every document.
            if (filter != null) {
                if (!filter.evaluate(doc, memoizationMap)) {
                    memoizationMap.clear();
                    continue;
                }
                memoizationMap.clear();
            }

            for (GroupByDescriptor gDesc : groupBySet) {
                Set<Object> value = doc.getPropertyValues(gDesc.getGroupProperty());
                // Present mode: documents without the group property are skipped for this
                // descriptor only.
                if (gDesc.isGroupPropertyPresent()) {
                    if (NullOrEmpty.isTrue(value)) {
                        continue;
                    } else {
                        for (Object groupKey : value) {
                            String gKey = groupKey.toString();
                            // With useAltNameGroupId every group value maps to the alternate name,
                            // so all documents fall into one bucket.
                            if (gDesc.isUseAltNameGroupId()) {
                                gKey = gDesc.getAlternateName();
                            }
                            for (String aggProp : gDesc.getAggregationProperties()) {
                                Set<Object> aggValues = doc.getPropertyValues(aggProp);
                                if (NullOrEmpty.isTrue(aggValues)) {
                                    continue;
                                }

                                for (Object aggValue : aggValues) {
                                    // When isModelKey is set, the raw group value is cast to
                                    // String and passed as the model key, so it must be a String.
                                    result.addGroupBy(gKey, gDesc.isModelKey() ? (String) groupKey : null, aggProp, aggValue, gDesc);
                                }
                            }
                        }
                    }
                } else {
                    // Absent mode: only documents lacking the group property are aggregated.
                    if (NullOrEmpty.isFalse(value)) {
                        continue;
                    } else {

                        String gKey = null;
                        if (gDesc.isUseAltNameGroupId()) {
                            gKey = gDesc.getAlternateName();
                        }

                        for (String aggProp : gDesc.getAggregationProperties()) {

                            Set<Object> aggValues = doc.getPropertyValues(aggProp);

                            if (NullOrEmpty.isTrue(aggValues)) {
                                continue;
                            }
                            for (Object aggValue : aggValues) {
                                result.addGroupBy(gKey, null, aggProp, aggValue, gDesc);
                            }
                        }
                    }
                }
            }

            for (ExistsDescriptor eDesc : existSet) {

                // Alt names are positional: when any are given, both index 0 and 1 must exist.
                boolean altNames = eDesc.getExistPropsAltNames().size() > 0;

                Set<Object> values1;
                Set<Object> values2;

                // Presence flags apply only when exactly two are given; otherwise both properties
                // must be present. existProps must hold at least two entries.
                Boolean prop1Present = eDesc.getExistPropsPresent().size() == 2 ? eDesc.getExistPropsPresent().get(0) : true;
                String prop1 = eDesc.getExistProps().get(0);
                values1 = doc.getPropertyValues(prop1);

                if (prop1Present) {
                    if (NullOrEmpty.isTrue(values1)) {
                        // continue moves on to the next descriptor, so this document adds nothing
                        // for it.
                        continue;
                    } else {
                        if (altNames) {
                            values1 = changeAltName(values1, eDesc.getExistPropsAltNames().get(0));
                        }
                    }
                } else { //property should not be present
                    if (NullOrEmpty.isFalse(values1)) {
                        continue;
                    } else {
                        // For a property required to be absent, the alt name becomes the single
                        // value to pair with.
                        if (altNames) {
                            values1 = new HashSet<>();
                            values1.add(eDesc.getExistPropsAltNames().get(0));
                        }
                    }
                }


                Boolean prop2Present = eDesc.getExistPropsPresent().size() == 2 ? eDesc.getExistPropsPresent().get(1) : true;
                String prop2 = eDesc.getExistProps().get(1);
                values2 = doc.getPropertyValues(prop2);

                if (prop2Present) {
                    if (NullOrEmpty.isTrue(values2)) {
                        continue;
                    } else {
                        if (altNames) {
                            values2 = changeAltName(values2, eDesc.getExistPropsAltNames().get(1));
                        }
                    }
                } else { //property should not be present
                    if (NullOrEmpty.isFalse(values2)) {
                        continue;
                    } else {
                        if (altNames) {
                            values2 = new HashSet<>();
                            values2.add(eDesc.getExistPropsAltNames().get(1));
                        }
                    }
                }

                // Relation values are gathered once and shared by every combination below.
                Multimap<String, Object> propValues = HashMultimap.create();
                for (String relProp : eDesc.getRelationProperties()) {
                    Set<Object> relValues = doc.getPropertyValues(relProp);
                    if (NullOrEmpty.isTrue(relValues)) {
                        continue;
                    }

                    for (Object relValue : relValues) {
                        propValues.put(relProp, relValue);
                    }
                }

                // E.g. values1 {h1, h2} and values2 {u1} give [h1, u1] and [h2, u1], each recorded
                // as its own Exists.
                Set<List<Object>> combinations = Sets.cartesianProduct(values1, values2);

                for (List<Object> combination : combinations) {
                    result.addExists(combination, eDesc, propValues);
                }

            }
        }
        return result;
    }

    /**
     * Replaces every value with altName, so {a, b} with altName host gives {host}; a null altName
     * keeps the values as they are.
     */
    private Set<Object> changeAltName(Set<Object> values, String altName) {
        Set<Object> objects = new HashSet<>();
        for (Object v : values) {
            if (altName != null) {
                objects.add(altName);
            } else {
                objects.add(v);
            }
        }

        return objects;
    }


}
