/*
 * Records which logical ports an NSGroup effectively contains. The entity data is decoded from
 * base64 into an NSGroupEffectiveLPs protobuf. Vendor ids for the group and for each port are
 * turned into model keys under the manager's host name. The resulting set is written to the
 * effective-LP key-value store. No canonical entities are produced, so transform returns an empty
 * list.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.NSGroupEffectiveLPs;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class NSGroupEffectiveLPsStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        logger.info("Starting NSG LP store program for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        // Only the host name of the manager id is used, so guids built in buildMk agree with any
        // others built from the same host name.
        String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        try {
            NSGroupEffectiveLPs effectiveLPs = NSGroupEffectiveLPs.newBuilder().mergeFrom(Base64.getDecoder()
                    .decode(nsxtEntity.getEntityData())).build();
            ModelKey nsgMk = buildMk(managerId, effectiveLPs.getNsGroupId(), customerId, ObjectType.NSGROUP);
            // A HashSet drops duplicate port ids. If the list is empty, set below deletes the
            // stored entry instead of writing an empty one.
            Set<ModelKey> lpMks = new HashSet<>();
            for (String lpId : effectiveLPs.getLogicalPortIdsList()) {
                ModelKey lpMk = buildMk(managerId, lpId, customerId, ObjectType.NSXT_LOGICAL_PORT);
                lpMks.add(lpMk);
            }
            NSGroupEffectiveLPStore nsgLpStore = new NSGroupEffectiveLPStore(configStore.getKeyValStore());
            nsgLpStore.set(nsgMk, lpMks);
        } catch (Exception e) {
            // Checked failures from parsing or from looking up object ids are wrapped together
            // with the entity id, so the whole message fails.
            throw new RuntimeException("Error while processing NSG LPs for " + nsxtEntity.getEntityId(), e);
        }
        return ret;
    }

    /**
     * Builds a model key from a vendor id. The guid comes from the vendor id and the manager, and
     * the object id is read from, or newly allocated in, the config store. The key of the returned
     * pair holds the numeric id, which is joined with the customer and the object type's number.
     */
    private ModelKey buildMk(String managerId, String vendorId, int cid, ObjectType objectType) throws Exception {
        String guid = new GenericGuid(vendorId, managerId).getGuid();
        long oid = (Long) ((Pair) configStore.getOrCreateObjectIdWithStatus(cid, guid).get()).getKey();
        return new ModelKey(cid, objectType.getNumber(), oid);
    }
}
