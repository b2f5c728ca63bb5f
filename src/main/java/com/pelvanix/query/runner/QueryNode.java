package com.pelvanix.query.runner;

import java.util.ArrayList;
import java.util.List;

/**
 * Pieces of a query's result beyond its documents.
 */
public class QueryNode {

    /**
     * The groups of a "group by" query, largest first: per group the value of the grouped property
     * (an Object[] of the values in clause order when it groups by several) and how many
     * documents hold it.
     */
    public static class GroupByResult {

        /** One group. */
        public static class Entry {
            /**
             * The group's value: a LiteReference for a reference or model key, else the property's
             * value; an Object[] of these when the query groups by several properties.
             */
            public final Object value;
            /** How many documents the group holds. */
            public final long count;
            /** The aggregates of the metrics the query projects, over the group's documents. */
            public final java.util.Map<AggregateSeries.Spec, AggregateSeries.Data> aggregates2;

            public Entry(Object value, long count) {
                this(value, count, new java.util.LinkedHashMap<>());
            }

            public Entry(Object value, long count, java.util.Map<AggregateSeries.Spec, AggregateSeries.Data> aggregates2) {
                this.value = value;
                this.count = count;
                this.aggregates2 = aggregates2;
            }

            @Override
            public String toString() {
                return (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value))
                        + "=" + count;
            }
        }

        /** The properties grouped by, in clause order. */
        public final List<String> properties;
        public final List<Entry> entries;

        public GroupByResult(List<String> properties, List<Entry> entries) {
            this.properties = new ArrayList<>(properties);
            this.entries = entries;
        }
    }
}
