/*
 * Walks a filter tree depth-first and gives each node an integer identity, going through both
 * sides of boolean filters and into the child of not filters. Ids start at 1, and filters that
 * compare equal share the first id assigned to them.
 */
package com.pelvanix.programs.utils;

import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.search.Filters;
import com.pelvanix.storage.flowstore.Document;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FilterIdAssigner {

    final private AtomicInteger counter = new AtomicInteger(0);
    final private Map<Filter, Integer> filterIdMap = new HashMap<>();

    public void setIdentity(Filter<Document, Boolean> filter) {
        // The node receives its id before its type is checked, so an unsupported filter is
        // registered and given an id just before the exception.
        filter.setIdentity(filterIdMap.computeIfAbsent(filter, f -> counter.incrementAndGet()));
        if (filter instanceof Filters.DocumentBoolFilter) {
            setIdentity(((Filters.DocumentBoolFilter) filter).getLeft());
            setIdentity(((Filters.DocumentBoolFilter) filter).getRight());
        } else if (filter instanceof Filters.NotFilter) {
            setIdentity(((Filters.NotFilter) filter).getFilter());
        } else if (filter instanceof Filters.DocumentComparatorFilter) {
            // leaf filter, nothing to descend into
        } else if (filter instanceof Filters.ConstantFilter) {
            // leaf filter, nothing to descend into
        } else
            throw new RuntimeException("Unsupported filter");
    }
}
