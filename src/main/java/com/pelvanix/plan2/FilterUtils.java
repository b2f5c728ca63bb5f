/*
 * Static helpers for document boolean filters: one negates a filter, the other joins a list of
 * filters into a chain of pairwise AND filters.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.search.Filters;
import com.pelvanix.storage.flowstore.Document;

import java.util.List;

public final class FilterUtils {
    private FilterUtils() {}

    public static Filter<Document, Boolean> invert(Filter<Document, Boolean> filter) {
        return new Filters.NotFilter(filter);
    }

    public static Filters.AndDocumentBoolFilter and(List<Filter<Document, Boolean>> filters) {
        Preconditions.checkArgument(filters != null && filters.size() >= 2, "at least 2 filters");
        // Starts from the first two filters and wraps the running result around each later one, so
        // [a, b, c] becomes And(And(a, b), c); a null list or fewer than two filters fails the
        // check above.
        Filters.AndDocumentBoolFilter and = new Filters.AndDocumentBoolFilter(filters.get(0), filters.get(1));
        for (int i = 2; i < filters.size(); i++) {
            and = new Filters.AndDocumentBoolFilter(and, filters.get(i));
        }
        return and;
    }
}
