package com.pelvanix.programs.store.vmware.management;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.KeyAssociations;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PingStatus;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.underlay.HostsHealth;
import com.pelvanix.model.underlay.UnderlayHealth;
import com.pelvanix.model.underlay.UnderlayHealthDP;
import com.pelvanix.model.underlay.VtepKey;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManagerRuntime;
import com.pelvanix.model.vmware.nsx.core.UnderlayHealthEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class UnderlayHealthStoreProgram extends BaseStoreConfigProgram<UnderlayHealthEntity, NSXManagerRuntime> {


    @Override
    protected void doMap(UnderlayHealthEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The runtime data object comes from getOrCreateDataEntityInstance, so it may hold values
        // from an earlier run.
        NSXManagerRuntime dataObj = obj.getDataObject();
        logger.info("Received NSXManager Underlay Health managerId [{}]", obj.getVendorObject().getManagerId());
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        dataObj.setObjectGuid(obj.getObjectGuid());
        Optional<VCManager> vcOp = null;
        try {
            // The id lookup blocks. When no id exists, the canonical check is skipped and mapping
            // continues.
            Long id = configStore.getObjectId(customerId, dataObj.getObjectGuid()).get();
            if(id != null) {
                ModelKey managerKey = ModelKey.create(customerId, ObjectType.NSX_MANAGER.getNumber(), id);
                // When an id exists but no canonical entity is stored under it, mapping stops.
                // This keeps runtime health from being written for a manager that was never
                // stored.
                IEntity entity = session.get(managerKey, BaseCoreEntity.PropertyName._canonical.name()).get();
                if(entity == null) {
                    String msg = String.format("No NSX Manager [%s] ", obj.getVendorObject().getManagerId());
                    logger.error(msg);
                    throw new RuntimeException(msg);
                }
            }
            vcOp = vmwareUtils.getVCForNSX(customerId, obj.getVendorObject().getManagerId());
        } catch (Exception e) {
            // A RuntimeException such as the missing-manager error passes through unchanged, so
            // its message is kept; only checked exceptions are wrapped.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in fetching managers " + obj.getVendorObject().getManagerId(), e);
        }

        // The vCenter is required because its manager id is the namespace for every host guid
        // looked up below.
        if(!vcOp.isPresent()) {
            String msg = String.format("No VC Manager for NSX Manager [%s] ", obj.getVendorObject().getManagerId());
            logger.error(msg);
            throw new RuntimeException(msg);
        }

        VCManager vc = vcOp.get();
        //Replace Vendor underlay health data model fields from MORs to keys
        try {
            UnderlayHealthDP modified = modifyKeyAssociations(customerId, obj.getVendorObject(), vc);
            // The vendor object is replaced with the re-keyed copy, so later steps see model keys
            // in the host associations.
            obj.setVendorObject(modified);

            //map host key -> host model key
            HostsHealth.Builder hostsHealthBuilder = HostsHealth.newBuilder();
            Map<String, ModelKey> hostIdModelKey  = getHostIdModelKeyMap(customerId, modified, vc);
            // A VTEP whose host has no id yet is dropped rather than stored with a vendor key.
            for(VtepKey vtepKey : modified.getHostsHealth().getAllVtepsList()) {
                ModelKey hostModelKey = hostIdModelKey.get(vtepKey.getHostKey());
                if(hostModelKey != null) {
                    VtepKey.Builder vtepKeyBuilder = VtepKey.newBuilder();
                    vtepKeyBuilder.setHostKey(hostModelKey.getKey()).setVtepIpAddress(vtepKey.getVtepIpAddress());
                    hostsHealthBuilder.addAllVteps(vtepKeyBuilder.build());
                }
            }

            //Put the keys in model key order
            for(PingStatus pingStatus : modified.getHostsHealth().getFailedPingsList()) {
                PingStatus.Builder builder = PingStatus.newBuilder();
                ModelKey srcModelKey = null, destModelKey = null;
                ModelKey k1 = hostIdModelKey.get(pingStatus.getSrcKey());
                ModelKey k2 = hostIdModelKey.get(pingStatus.getDestKey());
                // The pair is ordered by model key, so each host pair is always stored the same
                // way round. If k1 compares greater, k1 becomes src. If k2 is greater, the two are
                // swapped. If they compare equal, the ping is logged and skipped.
                int i = ModelUtils.modelKeyComparator.compare(k1, k2);
                if(i > 0) {
                    srcModelKey = k1;
                    destModelKey = k2;
                } else if (i < 0) {
                    srcModelKey = k2;
                    destModelKey = k1;
                } else {
                    logger.error("Failed Ping keys same key {}", k1);
                    continue;
                }

                // A pair where either host has no resolved model key is logged and left out.
                if(srcModelKey != null && destModelKey != null) {
                    builder.setSrcKey(srcModelKey.getKey());
                    builder.setDestKey(destModelKey.getKey());
                    builder.setPercentPacketLoss(pingStatus.getPercentPacketLoss());
                    builder.setPingStatus(pingStatus.getPingStatus());
                    builder.setPacketSize(pingStatus.getPacketSize());
                    hostsHealthBuilder.addFailedPings(builder.build());
                } else {
                    logger.warn("Either of src mor {} model key {} or dest mor {} model key {} host model key missing", new Object[] {pingStatus.getSrcKey(),srcModelKey,pingStatus.getDestKey(),destModelKey});
                }
            }

            UnderlayHealth.Builder data = UnderlayHealth.newBuilder().setHostsHealth(hostsHealthBuilder.build());
            // The manager id field holds the NSX manager's object guid, not the vCenter id.
            data.setManagerId(obj.getObjectGuid());

            dataObj.setUnderlayHealth(data.build());
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping underlay health object [%s]", obj.getObjectGuid());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Returns a rebuilt copy whose host associations use HOST model keys built from the
     * vCenter-scoped guid of each vendor key; the input is left unchanged. A host without an id is
     * dropped with all its associations. An associated host without an id is dropped alone; for
     * example, A associated with [B, C], where C has no id, becomes A with [B]. Each lookup blocks
     * in turn.
     */
    private UnderlayHealthDP modifyKeyAssociations(int customerId, UnderlayHealthDP vendor, VCManager vc) throws Exception {
        UnderlayHealthDP.Builder copy = vendor.toBuilder();

        //Replace MORs with keys, only exact MOR keys, not by type
        copy.getHostsHealthBuilder().clearHostAssociations();
        for(KeyAssociations keyAssociations : vendor.getHostsHealth().getHostAssociationsList()) {
            KeyAssociations.Builder kb = KeyAssociations.newBuilder();
            String guid1 = VMwareModelUtils.getObjectGuid(keyAssociations.getKey(), vc.getManagerId());
            Long id1 = configStore.getObjectId(customerId,guid1).get();
            if(id1 == null) {
                logger.warn("No id yet for guid {}", guid1);
                continue;
            }
            kb.setKey(ModelKey.create(customerId, ObjectType.HOST.getNumber(), id1).getKey());

            for(String associatedKey : keyAssociations.getAssociatedKeyList()) {
                String guid2 = VMwareModelUtils.getObjectGuid(associatedKey, vc.getManagerId());
                Long id2 = configStore.getObjectId(customerId,guid2).get();
                if(id2 == null) {
                    logger.warn("No id yet for guid {}", guid2);
                    continue;
                }
                kb.addAssociatedKey(ModelKey.create(customerId, ObjectType.HOST.getNumber(), id2).getKey());
            }
            copy.getHostsHealthBuilder().addHostAssociations(kb);
        }

        return copy.build();
    }

    /**
     * Starts one asynchronous id lookup per VTEP, then waits for all of them. The callbacks may
     * run on other threads, so the results go into a ConcurrentHashMap keyed by the vendor host
     * key. The same host seen twice just writes the same key again.
     */
    private Map<String, ModelKey> getHostIdModelKeyMap(int customerId, UnderlayHealthDP vendor, VCManager vc) {
        final Map<String, ModelKey> hostIdModelKey = new ConcurrentHashMap<>();
        List<ListenableFuture<Void>> futures = new ArrayList<>();
        for(VtepKey vtepKey : vendor.getHostsHealth().getAllVtepsList()) {
            final String guid = VMwareModelUtils.getObjectGuid(vtepKey.getHostKey(), vc.getManagerId());
            ListenableFuture<Void> f = Futures.transform(configStore.getObjectId(customerId, guid), new Function<Long, Void>() {
                @Nullable
                @Override
                public Void apply(@Nullable Long input) {
                    if(input != null) {
                        ModelKey modelKey = ModelKey.create(customerId, ObjectType.HOST.getNumber(), input);
                        hostIdModelKey.put(vtepKey.getHostKey(), modelKey);
                    } else {
                        logger.warn("ID for host guid {} missing - may not arrived", guid);
                    }
                    return null;
                }
            });
            futures.add(f);
        }

        try {
            // successfulAsList does not fail when one lookup fails; that lookup yields null, so
            // its host is simply missing from the map. Only an interrupted or failed wait throws
            // here.
            Futures.successfulAsList(futures).get();
        } catch (Exception e) {
            throw new RuntimeException("Error in fetching host ids for health object : " + vendor.getManagerId(), e);
        }
        return hostIdModelKey;
    }

    @Override
    protected UnderlayHealthEntity createCoreEntityInstance() {
        return new UnderlayHealthEntity();
    }

    @Override
    protected NSXManagerRuntime getOrCreateDataEntityInstance(UnderlayHealthEntity newObj, int customerId) {
        // The earlier runtime object is reused so other runtime fields on it persist; a new one is
        // created only when none is stored.
        NSXManagerRuntime obj = getOldDataObject(newObj, customerId, newObj.getEntityType());
        if(obj != null) {
            return obj;
        }
        return new NSXManagerRuntime();
    }

    @Override
    protected void storeVendorEntity(UnderlayHealthEntity entity, String propertyName, long timestamp, ConfigKey key) {
    }

    @Override
    protected Reference getManagerRef(UnderlayHealthEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected void storeManagerRef(UnderlayHealthEntity obj, int customerId) {
    }

    /**
     * The result is stored under the runtime property group, apart from the canonical manager
     * record checked in doMap.
     */
    @Override
    protected String getPropertyGroup() {
        return BaseCoreEntity.PropertyName._runtime.name();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }
}
