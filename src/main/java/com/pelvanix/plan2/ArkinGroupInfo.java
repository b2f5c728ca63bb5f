package com.pelvanix.plan2;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.runner.ArkinGroupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Mutable holder that is filled while populating arkin groups and then read by
 * ArkinGroupPropertyHandler. All fields are public.
 */
public class ArkinGroupInfo {

    // src/dst group properties by OT
    public final List<Pair<ObjectType, Pair<String, String>>> srcGroupProperties = new ArrayList<>();
    public final List<Pair<ObjectType, Pair<String, String>>> dstGroupProperties = new ArrayList<>();

    // membership
    public Multimap<String, ReferenceDO>  memberGroups = ImmutableSetMultimap.of();
    // IP Entities to names
    public ArkinGroupUtils.ArkinGroupIPInfo ipNameInfo = new ArkinGroupUtils.ArkinGroupIPInfo();
    // group modelkey -> object type
    public final Map<String, ObjectType> groupKeyObjectType = new HashMap<>();

    public final Set<String> arkinSubGroups = new HashSet<>();

    /**
     * True if property is required. Extract from one sided properties list
     * if src is true, else dst
     *
     * @param property property required
     * @param src true for source properties, else destination
     * @return true if property is present in the source/destination properties
     */
    public boolean propertyPresent(String property, boolean src) {

        // The src flag selects which side's list is searched.
        List<Pair<ObjectType, Pair<String, String>>> props = src ? srcGroupProperties : dstGroupProperties;

        return  props.stream()
                .filter(item -> {
                    Pair<String, String> value = item.getValue();
                    // A match on either string of the pair counts. The ObjectType of the entry is
                    // not checked.
                    return value.getKey().equals(property) || value.getValue().equals(property);
                })
                .count() > 0;
    }
}
