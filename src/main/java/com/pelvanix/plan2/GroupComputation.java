/*
 * Contract for computing groups: getHandler supplies a missing-property handler, and compute takes
 * such a handler plus a group query, a name, property bags and a string set, and returns the
 * groups and relations as one pair.
 */
package com.pelvanix.plan2;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface GroupComputation {
    MissingPropertyHandler getHandler(TimeTracker tracker) throws Exception;

    Pair<Collection<Group>, Collection<Relation>> compute(Query groupQuery, String groupName, List<PropertyBag> propertyBags, MissingPropertyHandler missingPropertyHandler, Set<String> groupsMatchedAnyFlowSrcAndDst, TimeTracker tracker) throws Exception;
}
