/*
 * Turns per-model-key parameter values into named groups. generateGroups combines each key's
 * per-rule value lists into full value paths, then files the key under each path in a tree of
 * nested maps whose leaves are key sets. createGroups and traverseGroupMap walk that tree
 * depth-first and emit one group per leaf, named from its path. Keys flagged as unmatched skip the
 * tree and go into one extra group appended last. A key with several paths lands in several
 * groups.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class PrbGroupMapper {
    private static final String UNMATCHED = "unmatched";

    @SuppressWarnings("unchecked")
    public List<PrbGroup> generateGroups(ArrayListMultimap<String, List<List<String>>> mkParamMapping, Collection<String> workingMkSet, String groupNamingFormat, Set<String> unmatchedModelKeys) {
        Map<String, Object> groupMap = new HashMap<String, Object>();
        int maxGroupParamDepth = 0;
        List<String> unmatchedGroupMks = new ArrayList<String>();

        for (String mk: workingMkSet) {
            if (unmatchedModelKeys.contains(mk)) {
                unmatchedGroupMks.add(mk);

            } else {
                // Each multimap entry is one list of value lists for this key, and folding the
                // entries with crossMerge yields every combination: entries [[x],[y]] and [[1]]
                // give [[x,1],[y,1]].
                List<List<List<String>>> allListOfValuesForMk = mkParamMapping.get(mk);
                List<List<String>> mergedValues = getListofMergedValues(allListOfValuesForMk);

                for (List<String> mergedValue : mergedValues) {
                    Map<String, Object> currMap = groupMap;
                    // The first path fixes the tree depth, and every later path must match it,
                    // because the casts below assume that leaves sit at exactly that depth.
                    if (maxGroupParamDepth == 0) {
                        maxGroupParamDepth = mergedValue.size();
                    } else if (mergedValue.size() != maxGroupParamDepth) {
                        throw new RuntimeException("Inconsistent number of param values identified for group");
                    }

                    maxGroupParamDepth = mergedValue.size();
                    int depth = 1;
                    // Inner values descend into nested maps, which are created on first use, and
                    // the last value keys the set of model keys; the example above builds
                    // {x:{1:{mk}}, y:{1:{mk}}}.
                    for (String value : mergedValue) {
                        if (depth == maxGroupParamDepth) {
                            currMap.computeIfAbsent(value, k -> Sets.newHashSet());
                            Set<String> mks = (Set<String>) currMap.get(value);
                            mks.add(mk);
                        } else {
                            currMap.computeIfAbsent(value, k -> Maps.newHashMap());
                            currMap = (Map<String, Object>) currMap.get(value);
                        }

                        ++depth;
                    }
                }
            }
        }

        // Matched groups come in HashMap iteration order, which is unspecified. The unmatched
        // group, if there is one, is added at the end with its flag set.
        List<PrbGroup> groups = createGroups(groupMap, maxGroupParamDepth, groupNamingFormat);
        if (!unmatchedGroupMks.isEmpty()) {
            PrbGroup unmatchedGroup = new PrbGroup(UNMATCHED, unmatchedGroupMks);
            unmatchedGroup.setUnmatched(true);
            groups.add(unmatchedGroup);
        }

        return groups;
    }

    @SuppressWarnings("unchecked")
    private List<PrbGroup> createGroups(Map<String, Object> groupMap, int maxGroupParamDepth, String groupNamingFormat) {
        List<PrbGroup> outGroups = new ArrayList<PrbGroup>();
        Set<String> rootParams = groupMap.keySet();
        for (String rootParam : rootParams) {
            traverseGroupMap(groupMap, rootParam, new Stack<>(), 1, maxGroupParamDepth, outGroups, groupNamingFormat);
        }

        return outGroups;
    }

    @SuppressWarnings("unchecked")
    private void traverseGroupMap(Map<String, Object> groupMap, String param, Stack<String> params, int depth, int maxDepth, List<PrbGroup> outGroups, String groupNamingFormat) {
        // The stack holds the path from the root to this node, and after each child returns the
        // caller pops that child's value so siblings see the right prefix. The leaf group copies
        // the stack contents, so later pops leave it unchanged.
        params.push(param);

        if (depth == maxDepth) {
            String groupName = getGroupName(params, groupNamingFormat);
            Set<String> modelKeys = (Set<String>) groupMap.get(param);
            outGroups.add(new PrbGroup(groupName, params, modelKeys));
        } else {
            Map<String, Object> map = (Map<String, Object>) groupMap.get(param);
            Set<String> symbolSet = map.keySet();

            for (String p : symbolSet) {
                traverseGroupMap(map, p, params, depth + 1, maxDepth, outGroups, groupNamingFormat);
                params.pop();
            }
        }
    }

    private List<List<String>> getListofMergedValues(List<List<List<String>>> allListOfValues) {
        List<List<String>> mergedValues = new ArrayList<List<String>>();
        for (List<List<String>> listOfValuesPerRule : allListOfValues) {
            // The accumulator starts as an empty list, so the first step returns that rule's lists
            // as they are.
            mergedValues = crossMerge(mergedValues, listOfValuesPerRule);
        }

        return mergedValues;
    }

    private List<List<String>> crossMerge(List<List<String>> inputList1, List<List<String>> inputList2) {
        if (NullOrEmpty.isTrue(inputList1)) {
            return inputList2;
        }

        if (NullOrEmpty.isTrue(inputList2)) {
            return inputList1;
        }

        // Builds the Cartesian product in order: [[a],[b]] with [[1],[2]] gives
        // [[a,1],[a,2],[b,1],[b,2]].
        List<List<String>> mergedList = new ArrayList<List<String>>();
        for (List<String> list1 : inputList1) {
            for (List<String> list2 : inputList2) {
                List<String> mergedValues = new ArrayList<String>();
                mergedValues.addAll(list1);
                mergedValues.addAll(list2);
                mergedList.add(mergedValues);
            }
        }

        return mergedList;
    }

    private String getGroupName(List<String> paramValues, String groupNamingFormat) {
        String[] paramArray = paramValues.toArray(new String[0]);
        // A non-empty format gets the path values as arguments in order, so "%s/%s" with [x,1]
        // gives x/1. Otherwise the values are joined with dashes, giving x-1.
        return NullOrEmpty.isFalse(groupNamingFormat) ? String.format(groupNamingFormat, paramArray) : String.join("-", paramArray);
    }
}
