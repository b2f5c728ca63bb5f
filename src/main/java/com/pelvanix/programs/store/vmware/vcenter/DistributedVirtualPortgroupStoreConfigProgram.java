/*
 * Stores vCenter distributed virtual portgroups and, after the run, derives extra change SDMs from
 * their change events. postExecute scans each payload of every change-type SDM. For a DVPG create
 * event, or an update event touching the _vlans property, it appends a copy of the whole SDM
 * retyped as DVPGCreate or DVPGVlanChange. The copy's hash key is set to the portgroup's DVS
 * vendor id, which getHashKey reads from the stored canonical portgroup data through the session.
 * Events whose id cannot be found get no derived SDM.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroup;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.mapper.DistributedVirtualPortgroupMapper;
import com.pelvanix.storage.common.ConfigKey;

import java.util.List;

public class DistributedVirtualPortgroupStoreConfigProgram
        extends BaseVcStoreConfigProgram<DistributedVirtualPortgroup, DistributedVirtualPortgroupData> {
    @Override
    protected DistributedVirtualPortgroup createCoreEntityInstance() {
        return new DistributedVirtualPortgroup();
    }

    @Override
    protected DistributedVirtualPortgroupData getOrCreateDataEntityInstance(DistributedVirtualPortgroup coreObj,
            int customerId) {
        DistributedVirtualPortgroupData obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new DistributedVirtualPortgroupData();
    }

    @Override
    protected void doMap(DistributedVirtualPortgroup coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // This mapper alone also receives an EntityAssociationService built on the same session.
        DistributedVirtualPortgroupMapper mapper = new DistributedVirtualPortgroupMapper(coreObj, session, customerId, false,
                executor, new EntityAssociationService(session));
        mapper.map();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    @Override
    protected void storeVendorEntity(DistributedVirtualPortgroup entity, String propertyName, long timestamp,
            ConfigKey key) {
        // Vendor entity storage is delegated to VmwareUtils with this program's config store, data
        // model and logger.
        VmwareUtils.storeVendorEntity(entity, propertyName, timestamp, key, configStore, dataModel, logger);
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The result starts as a copy of the input, so the original SDMs pass through and the
        // derived ones follow them. The loop walks the original list, so derived SDMs are never
        // rescanned.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);

        for (SelfDescribingMessageDO sdm : sdms) {
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        ChangeEvent.Builder changeEventBldr = ChangeEvent.newBuilder();
                        // A payload that does not parse as a ChangeEvent throws and is caught
                        // below.
                        ChangeEvent changeEvent = changeEventBldr.mergeFrom(payload).build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        // valueOf throws for an unknown type name; that payload is then logged and
                        // skipped.
                        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                        if (objectType != ObjectType.DVPG) {
                            continue;
                        }

                        if (changeEvent.getEventType() == ChangeEventType.CREATE) {
                            String hashKey = getHashKey(modelKey);
                            // When no hash key is found, this payload is skipped and the
                            // remaining payloads of this SDM are still examined.
                            if (hashKey == null) {
                                continue;
                            }
                            logger.info("Creating DVPG create change event for DVPG {}", changeEvent.getModelKey());
                            String sdmType = "com.pelvanix.model.change." + "DVPGCreate";
                            // mergeFrom copies every field of the source SDM, including all of its
                            // payloads. So an SDM carrying three DVPG create payloads yields three
                            // copies, each holding all three payloads but the hash key of its own
                            // portgroup.
                            retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).setType(sdmType)
                                    .setHashKey(hashKey).build());
                            // A create event needs no update check.
                            continue;
                        }

                        if (changeEvent.getEventType() == ChangeEventType.UPDATE) {
                            for (PropertyChange pc : changeEvent.getChangeList()) {
                                // The match ignores case. The break after it means one event
                                // yields at most one vlan SDM, even with several _vlans changes.
                                if (pc.getPropertyPath().equalsIgnoreCase("_vlans")) {
                                    String hashKey = getHashKey(modelKey);
                                    if (hashKey == null) {
                                        // With no hash key the rest of this event's changes are
                                        // not examined.
                                        break;
                                    }
                                    logger.info("Creating Vlan change event for DVPG {}", changeEvent.getModelKey());
                                    String sdmType = "com.pelvanix.model.change." + "DVPGVlanChange";
                                    retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).setType(sdmType)
                                            .setHashKey(hashKey).build());
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("Unexpected error", ex);
                    }
                }
            }
        }
        return retSDMs;
    }

    private String getHashKey(ModelKey modelKey) {
        try {
            // Blocks on the canonical property read. A value of another type fails the cast and
            // ends up as null below.
            DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) session
                    .get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A null id is logged but still returned, and the caller treats it as a skip.
            if (dvpg.getDvsVendorId() == null) {
                logger.error("dvpg.getDvsVendorId() IS null");
            }
            return dvpg.getDvsVendorId();
        } catch (Exception e) {
            return null;
        }
    }

}
