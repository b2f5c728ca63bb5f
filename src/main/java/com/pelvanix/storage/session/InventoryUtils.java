package com.pelvanix.storage.session;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Inventory messages of a store program, stamped with its session's time. An inventory change
 * message (type {@value #INVENTORY_CHANGE}) carries a JSON list of the model keys of objects that
 * are gone; the reference messages carry, keyed by the parent, the key of an object added to or
 * removed from the parent's references.
 */
public class InventoryUtils {

    public static final String INVENTORY_CHANGE = "com.pelvanix.model.inventory.change";
    public static final String INVENTORY_ADD_REFERENCE = "com.pelvanix.model.inventory.add.reference";
    public static final String INVENTORY_DEL_REFERENCE = "com.pelvanix.model.inventory.del.reference";
    /** Metadata key of the reason a delete message gives. */
    public static final String DELETE_REASON = "deleteReason";

    private final IReadSession session;

    public InventoryUtils(IReadSession session) {
        this.session = session;
    }

    /**
     * @return an inventory change message for the references that are in the old set and not in
     * the new one (compared by model key), or null when none went away
     */
    public SelfDescribingMessageDO getInventoryChangeSDM(Collection<? extends Reference> oldRefs,
                                                         Collection<?> newRefs, String sourceId) {
        return getInventoryChangeSDM(oldRefs, newRefs, sourceId, session.getSessionInitTime());
    }

    /**
     * As {@link #getInventoryChangeSDM(Collection, Collection, String)}, stamped with the given time
     * instead of the session's.
     */
    public static SelfDescribingMessageDO getInventoryChangeSDM(Collection<? extends Reference> oldRefs,
                                                                Collection<?> newRefs, String sourceId,
                                                                long timestamp) {
        Set<ModelKey> newKeys = new HashSet<>();
        for (Object o : newRefs == null ? new ArrayList<>() : newRefs) {
            if (o instanceof Reference && ((Reference) o).getModelKey() != null) {
                newKeys.add(((Reference) o).getModelKey());
            }
        }
        Set<ModelKey> oldKeys = new LinkedHashSet<>();
        for (Reference ref : oldRefs == null ? new ArrayList<Reference>() : oldRefs) {
            if (ref != null && ref.getModelKey() != null) {
                oldKeys.add(ref.getModelKey());
            }
        }
        return inventoryChangeSDM(oldKeys, newKeys, sourceId, timestamp);
    }

    /**
     * As {@link #getInventoryChangeSDM(Collection, Collection, String)}, with the audit entries of
     * who made the change (e.g. deleted the rules) as JSON in a second payload when there are any.
     */
    public SelfDescribingMessageDO getInventoryChangeSDM(Collection<? extends Reference> oldRefs,
                                                         Collection<?> newRefs, String sourceId,
                                                         List<com.pelvanix.model.core.AuditLogEntity> auditLogs) {
        SelfDescribingMessageDO sdm = getInventoryChangeSDM(oldRefs, newRefs, sourceId);
        if (sdm == null || auditLogs == null || auditLogs.isEmpty()) {
            return sdm;
        }
        return sdm.toBuilder().addPayloads(ByteString.copyFromUtf8(CommonUtils.serializeToJson(auditLogs))).build();
    }

    /**
     * @return an inventory change message for the keys in the old set and not in the new one, or
     * null when none went away
     */
    public SelfDescribingMessageDO getInventoryChangeSDMForMks(Set<ModelKey> oldKeys, Set<ModelKey> newKeys,
                                                               String sourceId) {
        return inventoryChangeSDM(oldKeys, newKeys, sourceId, session.getSessionInitTime());
    }

    private static SelfDescribingMessageDO inventoryChangeSDM(Set<ModelKey> oldKeys, Set<ModelKey> newKeys,
                                                              String sourceId, long timestamp) {
        List<String> deleted = new ArrayList<>();
        for (ModelKey key : Sets.difference(oldKeys, newKeys == null ? new HashSet<>() : newKeys)) {
            deleted.add(key.getKey());
        }
        if (deleted.isEmpty()) {
            return null;
        }
        ModelKey first = ModelKey.create(deleted.get(0));
        return sdm(sourceId, first.getCustomerId(), first.getKey(), INVENTORY_CHANGE,
                CommonUtils.serializeToJson(deleted), timestamp).build();
    }

    /**
     * @return an inventory change message for the model keys (strings), even when there are none
     */
    public SelfDescribingMessageDO getInventoryChangeSDM(int customerId, String sourceId, Collection<String> modelKeys,
                                                         String hashKey) {
        return sdm(sourceId, customerId, hashKey, INVENTORY_CHANGE,
                CommonUtils.serializeToJson(new ArrayList<>(modelKeys))).build();
    }

    /** @return an inventory change message deleting the object */
    public SelfDescribingMessageDO generateDeleteSDM(ModelKey modelKey, String sourceId) {
        List<String> objects = new ArrayList<>();
        objects.add(modelKey.getKey());
        return sdm(sourceId, modelKey.getCustomerId(), modelKey.getKey(), INVENTORY_CHANGE,
                CommonUtils.serializeToJson(objects)).build();
    }

    /** @return an inventory change message deleting the object, giving the reason in its metadata */
    public SelfDescribingMessageDO generateDeleteSDM(ModelKey modelKey, String sourceId, String reason) {
        return generateDeleteSDM(modelKey, sourceId).toBuilder()
                .setMetadata(KeyValueDO.newBuilder().setKey(DELETE_REASON).setValue(reason)).build();
    }

    /**
     * @return per parent that is in the new set and not in the old one, a message adding the
     * referred object to it
     */
    public List<SelfDescribingMessageDO> getReferenceAddSdms(Set<Reference> oldRefs, Set<Reference> newRefs,
                                                             int customerId, String referredObjectKey, String sourceId) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (Reference parent : Sets.difference(nullToEmpty(newRefs), nullToEmpty(oldRefs))) {
            sdms.add(sdm(sourceId, customerId, parent.getModelKey().getKey(), INVENTORY_ADD_REFERENCE,
                    CommonUtils.serializeToJson(referredObjectKey)).build());
        }
        return sdms;
    }

    /**
     * @return per parent that is in the old set and not in the new one, a message removing the
     * referred object from it
     */
    public Set<SelfDescribingMessageDO> getReferenceRemoveSdms(Set<Reference> oldRefs, Set<Reference> newRefs,
                                                               int customerId, String referredObjectKey, String sourceId) {
        Set<SelfDescribingMessageDO> sdms = new LinkedHashSet<>();
        for (Reference parent : Sets.difference(nullToEmpty(oldRefs), nullToEmpty(newRefs))) {
            sdms.add(sdm(sourceId, customerId, parent.getModelKey().getKey(), INVENTORY_DEL_REFERENCE,
                    CommonUtils.serializeToJson(referredObjectKey)).build());
        }
        return sdms;
    }

    private static Set<Reference> nullToEmpty(Set<Reference> refs) {
        return refs == null ? new HashSet<>() : refs;
    }

    private SelfDescribingMessageDO.Builder sdm(String sourceId, int customerId, String hashKey, String type,
                                                String json) {
        return sdm(sourceId, customerId, hashKey, type, json, session.getSessionInitTime());
    }

    private static SelfDescribingMessageDO.Builder sdm(String sourceId, int customerId, String hashKey, String type,
                                                       String json, long timestamp) {
        return SelfDescribingMessageDO.newBuilder()
                .setSourceId(sourceId)
                .setCustomerId(customerId)
                .setHashKey(hashKey)
                .setTimestamp(timestamp)
                .setType(type)
                .addPayloads(ByteString.copyFromUtf8(json));
    }
}
