package com.pelvanix.datacontracts;

import java.util.List;

/**
 * A grouped search result: one entry per group with its count and metrics, the number of groups
 * (exact or approximate) and where to continue.
 */
public class GroupByUI {

    private long cardinality;
    private boolean cardinalityApprox;
    private List<Entry> entries;
    private int continuationToken;

    public GroupByUI(long cardinality, boolean cardinalityApprox, List<Entry> entries, int continuationToken) {
        this.cardinality = cardinality;
        this.cardinalityApprox = cardinalityApprox;
        this.entries = entries;
        this.continuationToken = continuationToken;
    }

    public long getCardinality() {
        return cardinality;
    }

    public void setCardinality(long cardinality) {
        this.cardinality = cardinality;
    }

    public boolean isCardinalityApprox() {
        return cardinalityApprox;
    }

    public void setCardinalityApprox(boolean cardinalityApprox) {
        this.cardinalityApprox = cardinalityApprox;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(int continuationToken) {
        this.continuationToken = continuationToken;
    }

    /** One group: its values, how many items it holds, the query that lists them and its metrics. */
    public static class Entry {
        private final Object values;
        private final long count;
        private final String query;
        private final List<AggregateSeriesUI> aggregates;

        public Entry(Object values, long count, String query, List<AggregateSeriesUI> aggregates) {
            this.values = values;
            this.count = count;
            this.query = query;
            this.aggregates = aggregates;
        }

        public Object getValue() {
            return values;
        }

        public long getCount() {
            return count;
        }

        public String getQuery() {
            return query;
        }

        public List<AggregateSeriesUI> getAggregates() {
            return aggregates;
        }
    }
}
