/*
 * Collects aggregation output in two insertion-ordered maps: group-by buckets keyed by a string
 * group id, and exists entries keyed by the list of ids they combine. addGroupBy and addExists
 * create an entry the first time a key is seen and afterwards only add to it, so repeated calls
 * accumulate rather than replace. getGroups and getExists return fresh ordered snapshots of the
 * entries, but the entries themselves stay shared and mutable. merge folds two results into a new
 * one by group id and id list, copying each entry the first time it is seen.
 */
package com.pelvanix.programs.search;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregationResult {
    /**
     * Keys are the gid strings derived in addGroupBy, or whatever keys setGroupByResults is given.
     */
    private Map<Object, GroupBy> groupByResults = new LinkedHashMap<>();
    /**
     * Keyed by the converted id list; List equality is element by element, so equal combinations
     * share one Exists.
     */
    private Map<List<Object>, Exists> existsResults = new LinkedHashMap<>();

    /**
     * Given these group by parameters, add to the group.
     */
    public void addGroupBy(Object groupId, String groupModelKey, String aggName, Object aggValue, GroupByDescriptor descriptor) {
        // groupId must not be null, since its string form is taken before any group-id function
        // runs; the function, when set, receives the raw groupId.
        String gid = groupId.toString();
        if (descriptor.getGroupIdFn() != null) {
            gid = descriptor.getGroupIdFn().apply(groupId);
        }

        String altName = groupId.toString();
        if (descriptor.getGroupAltNameFn() != null) {
            altName = descriptor.getGroupAltNameFn().apply(groupId);
        }

        // Only the first call for a gid fixes modelKey, objectType and alternateName; later calls
        // with the same gid leave them untouched.
        GroupBy group = groupByResults.get(gid);
        if (group == null) {
            group = new GroupBy();
            group.groupId = gid;
            group.modelKey = groupModelKey;
            if (group.modelKey != null) {
                // A model key, when given, decides the object type; the descriptor's type is only
                // the fallback.
                group.objectType = ObjectType.valueOf(ModelKey.create(group.modelKey).getObjectType());
            } else {
                group.objectType = descriptor.getObjectType();
            }


            if (descriptor.isUseGroupIdAsName()) {
                group.alternateName = altName;
            } else {
                group.alternateName = descriptor.getAlternateName();
            }

            groupByResults.put(gid, group);
        }

        // Properties are merged on every call, so a later descriptor overwrites an earlier value
        // for the same property name.
        if (descriptor.getProperties() != null) {
            group.properties.putAll(descriptor.getProperties());
        }

        // values is a HashMultimap: adding cpu=5 twice keeps one entry, while cpu=5 and cpu=7 both
        // remain.
        if (aggName != null && aggValue != null) {
            group.values.put(aggName, aggValue);
        }
    }

    /**
     * Finds or creates the Exists for the converted id list and adds every value of each relation
     * property to it; duplicate key/value pairs collapse in the multimap.
     */
    public void addExists(List<Object> existsIds, ExistsDescriptor descriptor, Multimap<String, Object> propValues) {

        List<Object> ids = computeIds(existsIds, descriptor);

        Exists exists = existsResults.get(ids);
        if (exists == null) {
            exists = new Exists();
            exists.existsIds = ids;
            existsResults.put(ids, exists);
        }

        if (NullOrEmpty.isFalse(propValues)) {
            for (String key : propValues.keySet()) {
                Collection<Object> values = propValues.get(key);
                for (Object v : values) {
                    exists.values.put(key, v);
                }
            }
        }

    }

    /**
     * Converts ids position by position with the descriptor's functions; a missing or null
     * function keeps the raw id. E.g. ids [h1, u1] with functions [f] give [f(h1), u1].
     */
    private List<Object> computeIds(List<Object> existsIds, ExistsDescriptor descriptor) {
        List<Object> ids = new ArrayList<>();
        int i=0;
        List<Function<Object,String>> functions = descriptor.getPropFunctions();
        for (Object obj : existsIds) {
            Function<Object,String> fn = i >= functions.size() ? null : functions.get(i);
            if ( fn != null) {
                ids.add(fn.apply(obj));
            } else {
                ids.add(obj);
            }
            i++;
        }
        return ids;
    }

    /**
     * Returns a new LinkedHashSet in insertion order; GroupBy has no equals override, so every
     * group stays a distinct element. Changing the set does not touch this result, but the GroupBy
     * objects are shared.
     */
    public Set<GroupBy> getGroups() {
        return Sets.newLinkedHashSet(groupByResults.values());
    }

    public Set<Exists> getExists() {
        return Sets.newLinkedHashSet(existsResults.values());
    }

    /**
     * Replaces all groups with the given entries; null leaves the result empty.
     */
    public void setGroupByResults(Map<Object, GroupBy> groupByResults) {
        this.groupByResults.clear();

        if (groupByResults != null) {
            this.groupByResults.putAll(groupByResults);
        }
    }

    public void setExistsResults(Map<List<Object>, Exists> existsResults) {
        this.existsResults.clear();

        if (existsResults != null) {
            this.existsResults.putAll(existsResults);
        }
    }

    public static class GroupBy {
        public Object groupId;
        public String modelKey;
        public ObjectType objectType;
        public String alternateName;
        public final Multimap<String, Object> values = HashMultimap.create();
        public final Map<String, Object> properties = new HashMap<>();

        /**
         * Shallow: the multimap and map are new, but the keys and values in them are the same
         * objects.
         */
        public GroupBy copy() {
            GroupBy copy = new GroupBy();
            copy.groupId = this.groupId;
            copy.properties.putAll(properties);
            copy.modelKey = this.modelKey;
            copy.objectType = this.objectType;
            copy.values.putAll(this.values);
            copy.alternateName = this.alternateName;
            return copy;
        }

        /**
         * Unions values across all aggregation names, dropping which name each came from; equal
         * values under different names appear once.
         */
        public Set<Object> allValues() {
            Set<Object> vals = new HashSet<>();
            for (String key : values.keySet()) {
                vals.addAll(values.get(key));
            }

            return vals;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("GroupBy{");
            sb.append("groupId=").append(groupId);
            sb.append(", modelKey='").append(modelKey).append('\'');
            sb.append(", objectType='").append(objectType).append('\'');
            sb.append(", alternateName='").append(alternateName).append('\'');
            sb.append(", values=").append(values);
            sb.append(", properties=").append(properties);
            sb.append('}');
            return sb.toString();
        }

        /**
         * checks to see if a property exists, does not imply the value
         */
        public boolean hasProperty(String property) {
            if (property != null) {
                return properties.containsKey(property);
            }
            return false;
        }

        /**
         * True only if the property key exists and its value equals value; a stored null matches
         * only a null value, and an absent key is false even for null.
         */
        public boolean isPropertyValue(String property, Object value) {
            if (property != null) {
                boolean contains = properties.containsKey(property);
                if (contains) {
                    Object v = properties.get(property);
                    if (v == null) {
                        if (value == null) {
                            return true;
                        }
                    }

                    if (v != null) {
                        return v.equals(value);
                    }

                }
            }

            return false;
        }

    }

    /**
     * One combination of exists ids plus the relation property values gathered for it; toString
     * prints only the ids.
     */
    public static class Exists {
        public List<Object> existsIds = new ArrayList<>();
        public final Multimap<String, Object> values = HashMultimap.create();

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Exists{");
            sb.append("existsIds=").append(existsIds);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Builds a new result from two without modifying either input's maps, though Exists clones
     * share the id lists. The merged order follows HashMap iteration, not insertion order.
     */
    public static AggregationResult merge(AggregationResult result1, AggregationResult result2) {
        AggregationResult merged = new AggregationResult();
        Map<Object,GroupBy> gMap = new HashMap<>();
        _mergeG(gMap,result1.getGroups());
        _mergeG(gMap,result2.getGroups());

        Map<List<Object>,Exists> eMap = new HashMap<>();
        _mergeE(eMap,result1.getExists());
        _mergeE(eMap,result2.getExists());

        for (Map.Entry<Object,GroupBy> entry : gMap.entrySet()) {
            merged.groupByResults.put(entry.getKey(),entry.getValue());
        }

        for (Map.Entry<List<Object>,Exists> entry : eMap.entrySet()) {
            merged.existsResults.put(entry.getKey(),entry.getValue());
        }

        return merged;
    }

    private static void _mergeG(Map<Object, GroupBy> map, Set<GroupBy> set) {
        for (GroupBy g : set) {
            // The first GroupBy seen for a groupId supplies metadata and properties; later ones
            // with the same id contribute only their values, and their properties are not added.
            GroupBy groupBy = map.get(g.groupId);
            if (groupBy == null) {
                GroupBy clone = new GroupBy();
                clone.groupId = g.groupId;
                clone.alternateName = g.alternateName;
                clone.modelKey = g.modelKey;
                clone.objectType = g.objectType;
                clone.values.putAll(g.values);
                clone.properties.putAll(g.properties);
                map.put(g.groupId,clone);
            } else {
                groupBy.values.putAll(g.values);
            }
        }
    }

    private static void _mergeE(Map<List<Object>, Exists> map, Set<Exists> set) {
        for (Exists g : set) {
            // Only the first Exists per id list is kept; values of a later duplicate are not
            // merged in.
            Exists exists = map.get(g.existsIds);
            if (exists == null) {
                Exists clone = new Exists();
                clone.existsIds = g.existsIds;
                clone.values.putAll(g.values);
                map.put(g.existsIds, clone);
            }
        }
    }
}
