package com.pelvanix.plan2;

import java.util.Map;

/**
 * The base filter keeps every edge. Subclasses override filterEdges to remove entries from the map
 * in place.
 */
public class EdgeFilter {

    /**
     * Filter edges based on custom rules
     *
     * @param relationMap map to search and remove values from
     */
    void filterEdges(Map<String, Relation> relationMap) {}
}
