/*
 * Mutable record of one relation between two endpoints: its id, fromId, toId and property bag,
 * member names by object type, member object ids, multi-valued values and named aggregate metrics.
 * The multimaps keep each key-value pair only once.
 */
package com.pelvanix.plan2;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.Map;

public class Relation {
    public String id;
    public String fromId;
    public String toId;
    public PropertyBag propertyBag;
    public final Multimap<ObjectType, String> members = HashMultimap.create();
    public final LongArrayList memberObjectIds = new LongArrayList();
    public final Multimap<String, Object> values = HashMultimap.create();
    public final Map<String, Double> aggMetrics = new HashMap<>();

}
