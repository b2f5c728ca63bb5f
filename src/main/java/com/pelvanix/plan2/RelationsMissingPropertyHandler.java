/*
 * Collects extra property values per relation id. Each relation holds a set multimap from property
 * key to values, so adding the same value under a key again keeps it only once.
 */
package com.pelvanix.plan2;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationsMissingPropertyHandler {
    private final Logger logger = LoggerFactory.getLogger(RelationsMissingPropertyHandler.class);

    private Map<String, SetMultimap<String, Object>>
            relationPropertiesMap = new HashMap<>();

    /**
     * Creates the relation's map on first use. Putting it back stores a newly made map and changes
     * nothing for an existing one.
     */
    public void addAllProperties(String relationId, String key, Set<Object> value) {
        SetMultimap<String, Object> propertyMap = relationPropertiesMap.get(relationId);
        if (propertyMap == null) {
            propertyMap = HashMultimap.create();
        }
        propertyMap.putAll(key, CollectionUtils.emptyIfNull(value));
        relationPropertiesMap.put(relationId, propertyMap);
    }

    public void addProperty(String relationId, String key, Object value) {
        SetMultimap<String, Object> propertyMap = relationPropertiesMap.get(relationId);
        if (propertyMap == null) {
            propertyMap = HashMultimap.create();
        }
        propertyMap.put(key, value);
        relationPropertiesMap.put(relationId, propertyMap);
    }


    /**
     * Returns null when the relation is unknown or has no properties. Otherwise it returns the
     * multimap's set for the key, which Guava gives as an empty set rather than null when the key
     * is absent.
     */
    public Set<Object> getPropertyValues(String relationId, String key) {
        SetMultimap<String, Object> propertyMap = relationPropertiesMap.get(relationId);
        if (NullOrEmpty.isFalse(propertyMap)) {
            return propertyMap.get(key);
        }
        return null;
    }

}
