/*
 * Removes excluded groups from a graph, together with each relation whose source or target is
 * excluded, and returns the remaining groups and relations as a pair of sets.
 */
package com.pelvanix.plan2.topology;

import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Relation;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class GraphHelper {

	public static Pair<Collection<Group>, Collection<Relation>> filterOutGroups(Collection<Group> groups, Collection<Relation> relations, Set<String> excludeGroupIds){
		Collection<Group> microSegGroups = groups.stream()
				.filter(group -> !excludeGroupIds.contains(group.id))
				.collect(Collectors.toSet());

		// A relation survives only if neither end is excluded: excluding B drops A→B and B→C but
		// keeps A→C. Results are sets, so input order is lost and equal items collapse.
		Collection<Relation> microSegRelations = relations.stream()
				.filter(relation -> !(excludeGroupIds.contains(relation.fromId) || excludeGroupIds.contains(relation.toId)))
				.collect(Collectors.toSet());

		return Pair.of(microSegGroups, microSegRelations);
	}
}
