/*
 * Maps a document to a single group id built from its tag values. It reads the group-type property
 * for the chosen side, keeps only values whose key is one of the request's tag keys, and joins
 * them with "~" into one string for PlanUtils.getGroupId. A document with no values yields an
 * empty set, and a request without tag keys fails the precondition.
 */
package com.pelvanix.plan2.criteria;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GroupIdTagFunction implements GroupIdFunction {

	@Override
	public Set<Object> getGroupIds(Document document, boolean src, PropertyBag propertyBag, GraphRequest request, MissingPropertyHandler handler) {

		Preconditions.checkArgument(NullOrEmpty.isFalse(request.getTagKeys()), "tag keys needed");
		String prop = PlanUtils.getFullyQualifiedPropertyName(request.getGroupType(), src);
		Set<Object> values = document.getPropertyValues(prop, handler);

		if (NullOrEmpty.isTrue(values)) {
			return Collections.emptySet();
		}

		String tagGroupString = getValueGroupedString(request.getTagKeys(), values);
		// All matching tags collapse into one id, so documents with the same tag combination share
		// a group; the port flag is always false here.
		return PlanUtils.getGroupId(ImmutableSet.of(tagGroupString), propertyBag, false, src);
	}

	// Given a list of values "kt1:a", "kt1:b", "kt2:a", "kt2:b", "kt3:a", etc, and tag keys kt1 and kt2, it returns string like: kt1:a~kt1:b~kt2:a~kt2:b where kt3:a is
	// ignored.
	private static String getValueGroupedString(List<String> tagKeys, Set<Object> values) {

		// Each tag key gets a bucket indexed by its position in tagKeys, so keys appear in tagKeys
		// order; within a bucket, order follows HashSet iteration.
		List<Set<String>> ret = new ArrayList<>(tagKeys.size());
		Map<String, Character> tagKeyToIndex = new HashMap<>();
		char i = '\0';

		for (String tagKey : tagKeys) {
			tagKeyToIndex.put(tagKey, i++);
			ret.add(new HashSet<>());
		}

		for (Object valObj : values) {

			String val = (String)valObj;
			// The key is the text before the first colon, so "kt1:a:b" has the key kt1; a value
			// without a colon uses the whole string as its key.
			String tagKey = val.split("\\:", 2)[0];

			if (tagKeyToIndex.containsKey(tagKey)) {
				ret.get(tagKeyToIndex.get(tagKey)).add(val);
			}
		}

		String groupIdForTags = ret.stream().flatMap(Collection::stream).collect(Collectors.joining("~"));
		return groupIdForTags;
	}
}
