package com.pelvanix.query.runner;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.parser.Expression.StringConstantExpression;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads applications and tiers (arkin groups) in their denormalized form, and builds the pieces of
 * search queries over them.
 */
public final class ArkinGroupUtils {

    private ArkinGroupUtils() {
    }

    /** The IPs of the members of groups, and the names of the IP entities among them. */
    public static class ArkinGroupIPInfo {
        /** Group model key to the IPs of its members. */
        public Multimap<String, String> memberIPsInfo = HashMultimap.create();
        /** IP entity model key to its name. */
        public Map<ModelKey, String> ipNameInfo = new HashMap<>();
    }

    /** @return the group's denormalized object at the time, or null when it has none */
    public static ArkinGroup fetchDenormObject(ConfigStore configStore, ModelKey modelKey, long timestamp) {
        return (ArkinGroup) Futures.getUnchecked(ConfigStoreUtils.retrieveDenormObjectAsync(configStore, modelKey,
                ArkinGroup.newBuilder(), timestamp));
    }

    /**
     * @return the denormalized objects of the groups at the time, in the order of the keys; groups
     * with none are left out
     */
    public static List<ArkinGroup> fetchDenormObjects(ConfigStore configStore, Collection<ModelKey> modelKeys,
                                                      long timestamp) {
        List<ArkinGroup> groups = new ArrayList<>();
        for (ModelKey modelKey : modelKeys) {
            ArkinGroup group = fetchDenormObject(configStore, modelKey, timestamp);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * @return the guid naming the object of the type and model key for the customer, as events
     * about it are keyed: customer:type:modelKey
     */
    public static String getArkinGroupGuid(int customerId, ObjectType objectType, String modelKey) {
        return customerId + ":" + objectType.name() + ":" + modelKey;
    }

    /** @return the values, each in single quotes, joined by commas, for an "in (...)" clause */
    public static String getCommaSeparatedQuotedValues(Collection<String> values) {
        return values.stream().map(v -> new StringConstantExpression(v).toQueryStr()).collect(Collectors.joining(","));
    }
}
