package com.pelvanix.query.parser;

import java.util.Set;

import org.joda.time.DateTimeZone;

/**
 * How a search query is run: its text, time zone, the time it looks at (now by default), an
 * optional time range, what the results carry and who asked.
 */
public class QueryContext {

    /** Who runs a query. */
    public enum QuerySource {
        PROGRAM,
        USER,
        APPLET
    }

    private String query;
    private DateTimeZone timeZone = DateTimeZone.UTC;
    private long nowTs = -1;
    private TimeRange timeRange;
    private boolean includeFacets = true;
    private boolean includeImplicitFacets = true;
    private boolean disableImplicitSort;
    private boolean includeModelKeyOnly;
    private int maxDocIdCountForProj = Integer.MAX_VALUE;
    private int maxHitsFetchMk = Integer.MAX_VALUE;
    private int maxHitsNoMkPerShard = Integer.MAX_VALUE;
    private Set<Integer> esShards;
    private QuerySource querySource = QuerySource.PROGRAM;
    private final Set<String> extraFacetFields = new java.util.LinkedHashSet<>();
    private boolean validateExtraFacetFields = true;
    private boolean implicitTimeRangeAdjustmentDisabled;
    private boolean storeQueryResults;

    public QueryContext() {
    }

    /** @return a context that looks at the current time */
    public static QueryContext create(DateTimeZone timeZone) {
        QueryContext context = new QueryContext();
        context.timeZone = timeZone;
        return context;
    }

    /** @return a context that looks at the time (ms since epoch) */
    public static QueryContext create(long nowTs, DateTimeZone timeZone) {
        QueryContext context = create(timeZone);
        context.nowTs = nowTs;
        return context;
    }

    /** @return a context for queries that only select objects: no facets, no sort, model keys only */
    public static QueryContext createFilterOnlyContext(DateTimeZone timeZone) {
        QueryContext context = create(timeZone);
        context.includeFacets = false;
        context.includeImplicitFacets = false;
        context.disableImplicitSort = true;
        context.includeModelKeyOnly = true;
        return context;
    }

    /** The same as createFilterOnlyContext(timeZone), looking at the time (ms since epoch). */
    public static QueryContext createFilterOnlyContext(long nowTs, DateTimeZone timeZone) {
        QueryContext context = createFilterOnlyContext(timeZone);
        context.nowTs = nowTs;
        return context;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    /** @return the time the query looks at: the one set, else the current time */
    public long getNowTs() {
        return nowTs >= 0 ? nowTs : System.currentTimeMillis();
    }

    public void setNowTs(long nowTs) {
        this.nowTs = nowTs;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public boolean isIncludeFacets() {
        return includeFacets;
    }

    public void setIncludeFacets(boolean includeFacets) {
        this.includeFacets = includeFacets;
    }

    public boolean isIncludeImplicitFacets() {
        return includeImplicitFacets;
    }

    public void setIncludeImplicitFacets(boolean includeImplicitFacets) {
        this.includeImplicitFacets = includeImplicitFacets;
    }

    public boolean isDisableImplicitSort() {
        return disableImplicitSort;
    }

    public void setDisableImplicitSort(boolean disableImplicitSort) {
        this.disableImplicitSort = disableImplicitSort;
    }

    public boolean isIncludeModelKeyOnly() {
        return includeModelKeyOnly;
    }

    public void setIncludeModelKeyOnly(boolean includeModelKeyOnly) {
        this.includeModelKeyOnly = includeModelKeyOnly;
    }

    public int getMaxDocIdCountForProj() {
        return maxDocIdCountForProj;
    }

    public void setMaxDocIdCountForProj(int maxDocIdCountForProj) {
        this.maxDocIdCountForProj = maxDocIdCountForProj;
    }

    public int getMaxHitsFetchMk() {
        return maxHitsFetchMk;
    }

    public void setMaxHitsFetchMk(int maxHitsFetchMk) {
        this.maxHitsFetchMk = maxHitsFetchMk;
    }

    public int getMaxHitsNoMkPerShard() {
        return maxHitsNoMkPerShard;
    }

    public void setMaxHitsNoMkPerShard(int maxHitsNoMkPerShard) {
        this.maxHitsNoMkPerShard = maxHitsNoMkPerShard;
    }

    public Set<Integer> getEsShards() {
        return esShards;
    }

    public void setEsShards(Set<Integer> esShards) {
        this.esShards = esShards;
    }

    /** Adds properties to count values of (facets) besides the query's own. */
    public void addExtraFacetFields(Set<String> fields) {
        extraFacetFields.addAll(fields);
    }

    public Set<String> getExtraFacetFields() {
        return extraFacetFields;
    }

    public boolean isValidateExtraFacetFields() {
        return validateExtraFacetFields;
    }

    public void setValidateExtraFacetFields(boolean validateExtraFacetFields) {
        this.validateExtraFacetFields = validateExtraFacetFields;
    }

    public boolean isImplicitTimeRangeAdjustmentDisabled() {
        return implicitTimeRangeAdjustmentDisabled;
    }

    public void setImplicitTimeRangeAdjustmentDisabled(boolean disabled) {
        this.implicitTimeRangeAdjustmentDisabled = disabled;
    }

    public boolean isStoreQueryResults() {
        return storeQueryResults;
    }

    public void setStoreQueryResults(boolean storeQueryResults) {
        this.storeQueryResults = storeQueryResults;
    }

    public QuerySource getQuerySource() {
        return querySource;
    }

    public void setQuerySource(QuerySource querySource) {
        this.querySource = querySource;
    }
}
