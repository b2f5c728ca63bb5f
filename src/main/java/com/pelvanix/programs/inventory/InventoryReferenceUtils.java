/*
 * Builds and recognises the inventory messages that link a referred object to its parent
 * references. The add and remove builders key each message by the parent's model key and carry the
 * referred object's key as JSON. DiskHostSDMProcessor reads these back as the disk key and the
 * host key. The deprecated set-difference helpers produce one such message per reference that
 * appeared or disappeared between two snapshots. A further builder emits a change message listing
 * a single entity key.
 */
package com.pelvanix.programs.inventory;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryReferenceUtils {
    private static final Logger logger = LoggerFactory.getLogger(InventoryReferenceUtils.class);

    /**
     * Shared by all three message kinds. It only reorders the arguments for
     * ProgramUtils.createSDM.
     */
    private static SelfDescribingMessageDO getInventoryOpSDM(String sourceId, int customerId,
                                                             String hashKey, long timestamp,
                                                             String serializedJson, String sdmType) {
        return ProgramUtils.createSDM(timestamp, customerId, hashKey, sdmType, sourceId, serializedJson);
    }

    /**
     * The hash key comes from the parent reference, so the customer id must be passed in
     * separately and is not read from that key.
     */
    public static SelfDescribingMessageDO getInventoryAddReferenceSDM(String sourceId, int customerId,
                                                                      Reference parentObjectRef, long timestamp, String referredObjectKey) {
        return getInventoryOpSDM(sourceId, customerId, parentObjectRef.getModelKey().getKey(),
                timestamp, CommonUtils.serializeToJson(referredObjectKey),
                "com.pelvanix.model.inventory.add.reference");
    }

    public static SelfDescribingMessageDO getInventoryRemoveReferenceSDM(String sourceId, int customerId,
                                                                         Reference parentObjectRef, long timestamp, String referredObjectKey) {
        return getInventoryOpSDM(sourceId, customerId, parentObjectRef.getModelKey().getKey(),
                timestamp, CommonUtils.serializeToJson(referredObjectKey),
                "com.pelvanix.model.inventory.del.reference");
    }


    /**
     * An exact, case-sensitive match on the two reference type strings. The inventory change type
     * built by generateDeleteSDM is not accepted here.
     */
    public static boolean isInventoryReferenceSDM(SelfDescribingMessageDO sdm) {
        return sdm.getType().equals("com.pelvanix.model.inventory.add.reference") || sdm.getType().equals("com.pelvanix.model.inventory.del.reference");
    }

    /**
     * Compute the set of SDMs needed to store the changes in references to the given entity.
     */

    @Deprecated
    public static List<SelfDescribingMessageDO> getReferenceAddSdms(final Set<Reference> oldRefs,
                                                                    final Set<Reference> newRefs, final int customerId,
                                                                    final String referredObjectKey, final String parentObjectGuid,
                                                                    final String sourceId, final long currentTime) {
        // Sets.difference gives a view of the refs in newRefs but not in oldRefs. For example, old
        // {A, B} and new {B, C} give {C}, so there is one add message, keyed by C.
        Sets.SetView<Reference> addedRefs = Sets.difference(newRefs, oldRefs);
        List<SelfDescribingMessageDO> referenceAddSDMs = Lists.newArrayList();
        // Logging is skipped when nothing was added, and the result is then an empty list.
        if (addedRefs.size() > 0) {
            logger.info("New references added to {}: {}", parentObjectGuid, ModelUtils.getKeys(addedRefs));
        }
        // parentObjectGuid appears only in the log line. Every message carries the same
        // referredObjectKey as its payload.
        for (Reference parentObjectRef : CollectionUtils.emptyIfNull(addedRefs)) {
            SelfDescribingMessageDO sdm = getInventoryAddReferenceSDM(sourceId, customerId, parentObjectRef, currentTime, referredObjectKey);
            referenceAddSDMs.add(sdm);
        }
        return referenceAddSDMs;
    }

    @Deprecated
    public static Set<SelfDescribingMessageDO> getReferenceRemoveSdms(final Set<Reference> oldRefs,
                                                                      final Set<Reference> newRefs, final int customerId,
                                                                      final String referredObjectKey, final String referredObjectGuid,
                                                                      final String sourceId, final long currentTime) {

        // Collected into a HashSet, unlike the add variant's list, so equal messages collapse into
        // one and order is not kept.
        Set<SelfDescribingMessageDO> referenceRemoveSDMs = Sets.newHashSet();
        // The reverse difference: with old {A, B} and new {B, C} this is {A}, which yields one
        // remove message keyed by A.
        final Sets.SetView<Reference> removedRefs = Sets.difference(oldRefs, newRefs);
        if (removedRefs.size() > 0) {
            logger.info("References removed from {}: {}", referredObjectGuid, ModelUtils.getKeys(removedRefs));
        }
        for (Reference parentObjectRef : CollectionUtils.emptyIfNull(removedRefs)) {
            SelfDescribingMessageDO sdm = getInventoryRemoveReferenceSDM(sourceId, customerId, parentObjectRef, currentTime, referredObjectKey);
            referenceRemoveSDMs.add(sdm);
        }
        return referenceRemoveSDMs;
    }

    @Deprecated
    public static SelfDescribingMessageDO generateDeleteSDM(ModelKey modelKey, String sourceId, long timestamp) {
        /* inventory change SDM carrying the key of the given entity */
        List<String> objects = Lists.newArrayList(modelKey.getKey());
        // The payload is a one-element JSON list holding the key. The customer id is taken from
        // the model key itself rather than passed in.
        return getInventoryOpSDM(sourceId, modelKey.getCustomerId(),
                modelKey.getKey(), timestamp, CommonUtils.serializeToJson(objects),
                "com.pelvanix.model.inventory.change");
    }


}
