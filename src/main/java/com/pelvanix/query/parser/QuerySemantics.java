package com.pelvanix.query.parser;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * What a parsed search query asks for: the objects of a type, kept by a filter, within a time
 * range, optionally only counted, ordered by a property and limited in number.
 */
public class QuerySemantics {

    /** The type a query selects, with the name it was given by. */
    public static class TypeAndName {
        public final ObjectType objectType;
        public final String name;

        public TypeAndName(ObjectType objectType, String name) {
            this.objectType = objectType;
            this.name = name;
        }

        @Override
        public String toString() {
            return name + "(" + objectType + ")";
        }
    }

    public TypeAndName objectType;
    /** The filter, or null to keep every object of the type. */
    public Expression.BooleanExpression filter;
    /** The filter as query text. */
    public String filterString;
    public TimeRange timeRange;
    /** The period metrics are read for, when it differs from timeRange. */
    public TimeRange metricTimeRange;
    /** Whether only the number of matches is asked for ("count of ..."). */
    public boolean countOnly;
    /** The properties read for every result ("srcVM, port of flow"), or null. */
    public java.util.List<String> projection;
    /** Whether the projection lists objects ("list(srcVM) of flow"): the results are its objects, not the matches. */
    public boolean listProjection;
    /** The properties the results are grouped by ("group by"), or null when they are not grouped. */
    public java.util.List<String> groupBy;
    /** The property results are ordered by, or null. */
    public String orderBy;
    public boolean orderDescending;
    /** The largest number of results, or -1 for all. */
    public int limit = -1;
}
