/*
 * Static config store helpers for flow-based discovery: they read, write and delete ArkinGroup
 * denormalized objects and turn string guids into numeric object ids. storeArkinGroup diffs the
 * new group against the old one with a shared ProtoDiffer and skips the write when the only
 * differences are in the info fields. The guid builders combine app id, tier id and customer id,
 * so equal inputs ask the store for the same guid.
 */
package com.pelvanix.programs.appdiscovery.flowbased;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.Descriptors;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.diff.ChangeResult;
import com.pelvanix.model.core.system.diff.ProtoDiffer;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.DenormalizedProtos;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Utility for Flow Based App Discovery Program
 */
public final class FlowBasedDiscoveryUtils {

    /**
     * Marker placed between the ids and the customer in the app and tier guids.
     */
    private static final String FLOW_BASED_APP = "FLOW_BASED_APP";

    /**
     * Prefix for the inventory guid; it has the same text as the app marker.
     */
    private static final String FLOW_BASED_APP_INVENTORY = "FLOW_BASED_APP";
    private static final String FBAD_MANAGER_GUID_FORMAT = "[FBAD]-[manager]-[%s]";

    /**
     * Differences in these fields alone never cause a write, so a refresh that only touches info
     * timestamps leaves the stored object as it is.
     */
    private static final Set<String> IGNORE_FIELDS = Sets.newHashSet("info", "info.creationTimestamp",
                                                            "info.lastModifiedTimestamp");
    /**
     * Built once from the denormalized proto descriptor and shared by every call.
     */
    private static final ProtoDiffer protoDiffer = new ProtoDiffer(
                Lists.newArrayList(new Descriptors.FileDescriptor[]{DenormalizedProtos.getDescriptor()}));

    /**
     * Retrieve ArkinGroup(application / tier) from config store
     * @return the ArkinGroup, or null if not present.
     */
    public static ArkinGroup getArkinGroup(ConfigStore configStore, ModelKey modelKey) throws Exception {
        // Blocks on the async read; the result is null when nothing is stored under the key, as
        // callers here rely on.
        return ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(configStore, modelKey, ArkinGroup.newBuilder(),
                Clock.instance().getCurrentTimeMillis()).get();
    }

    /**
     * Store ArkinGroup(Application / Tier), skipping the write when nothing but info fields changed.
     */
    static void storeArkinGroup(ConfigStore configStore, ArkinGroup arkinGroup, ArkinGroup oldArkinGroup) throws Exception {
            // Defaults to true, so with no old group the new one is always written.
            boolean hasChanged = true;
            if (oldArkinGroup != null) {
                // The new group is passed Base64-encoded and the old one as raw bytes.
                ChangeResult changeResult = protoDiffer.same(ArkinGroup.class.getSimpleName(),
                    Base64.encodeBase64String(arkinGroup.toByteArray()), oldArkinGroup.toByteArray(),
                    IGNORE_FIELDS);
                hasChanged = changeResult.hasChanged();
            }
            if (hasChanged) {
                ConfigStoreUtils.storeDenormObject(configStore, ModelKey.create(arkinGroup.getModelKey()), arkinGroup, BaseCoreEntity.PropertyName._denorm.name(),
                        Clock.instance().getCurrentTimeMillis(), true);
            }
    }

    static void deleteArkinGroup(ConfigStore configStore, int customerId, ModelKey arkinGrpMk) {
        ConfigStoreUtils.delete(customerId, configStore, arkinGrpMk, BaseCoreEntity.PropertyName._denorm.name(),
                Clock.instance().getCurrentTimeMillis(), true);
    }

    /**
     * Example: app id "a1" and customer 7 give guid "a1_FLOW_BASED_APP_7".
     */
    static long getAppObjectId(ConfigStore configStore, String appId, int customerId) throws Exception {
        String guid = String.format("%s_%s_%s", appId, FLOW_BASED_APP, customerId);
        return getObjectId(configStore, customerId, guid);
    }

    /**
     * Example: app "a1", tier "t9", customer 7 give "a1_t9_FLOW_BASED_APP_7".
     */
    static long getTierObjectId(ConfigStore configStore, String appId, String tierId, int customerId) throws Exception {
        String guid = String.format("%s_%s_%s_%s", appId, tierId, FLOW_BASED_APP, customerId);
        return getObjectId(configStore, customerId, guid);
    }

    private static long getObjectId(ConfigStore configStore, int customerId, String guid) throws Exception {
        // Blocks on the store call and uses the key of the returned pair as the object id; the
        // pair's value is ignored.
        return (Long) ((Pair) configStore.getOrCreateObjectIdWithStatus(customerId, guid).get()).getKey();
    }

    /**
     * Example: manager key "m1" gives "FLOW_BASED_APP_m1".
     */
    public static String getFlowBasedAppInventoryGuid(String managerMk) {
        return String.format("%s_%s", FLOW_BASED_APP_INVENTORY, managerMk);
    }
}
