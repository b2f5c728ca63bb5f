/*
 * Recomputes a portgroup's access VLANs from a single-payload message that carries its key and
 * time. It opens a session at that time, skips NSX-T distributed portgroups and VxLAN-backed ones,
 * and rebuilds the VLANs only for TOR or UNDEFINED sources before storing the portgroup.
 * postExecute then adds a DVPG VLAN-change message for each DVPG update that touches _vlans, with
 * the DVPG's vendor id as its hash key. The two methods share the session field: getHashKey reads
 * the session set by the most recent execute, and before any execute it returns null, so no extra
 * message is added.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBase;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.vmware.vcenter.functions.AccessVlanHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class AccessVlanComputationProgram extends BaseSDMProcessor {

    /**
     * Assigned on every execute call and read later by getHashKey during postExecute.
     */
    ISession session;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Access vlan Computation Message Type {}", inputSDM.getType());
        // Only a message with exactly one payload is processed; zero or several payloads are
        // logged and ignored.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        try {

            Stopwatch stopwatch = Stopwatch.createStarted();
            KeyMessage keyMessage = KeyMessage.parseFrom(payload);

            ModelKey modelKey = ModelKey.create(keyMessage.getKey());

            logger.info("Processing AccessVlan for DVPG/StandardPG message key {} ts {}", modelKey.getKey(),
                    keyMessage.getTimeinstant());

            session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                    dataModel, keyMessage.getTimeinstant(), changeEventQueue);

            PortgroupBase pg = (PortgroupBase) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            // The NSX-T check can run before the null check because instanceof is false for null;
            // a missing portgroup falls through to the error below.
            if (pg instanceof DistributedVirtualPortgroupData) {
                DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) pg;
                if (PortgroupBackingNetworkType.NSXT.equals(dvpg.getPortgroupBackingNetworkType())) {
                    return Optional.absent();
                }
            }
            if (pg == null) {
                logger.error("No PG {} found", modelKey);
                return Optional.absent();
            }

            if (pg.getPortgroupBackingNetworkType() == PortgroupBackingNetworkType.VxLAN) {
                return Optional.absent();
            }

            // Other VLAN sources keep their current VLANs, but the portgroup is still stored
            // below.
            if (VlanSource.TOR.equals(pg.getVlanSource()) || VlanSource.UNDEFINED.equals(pg.getVlanSource())) {
                // Existing VLANs are cleared first so that the helper's result replaces them
                // instead of adding to them.
                pg.clearVlans();
                AccessVlanHelper.processAccessVlan(pg, session, logger);
            } else {
                logger.info("Skipping Access Vlan creation for {} with vlan source {}",
                        modelKey.getKey(), pg.getVlanSource().name());
            }

            session.store(modelKey.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), pg,
                    DebugContext.create(this.getClass().getCanonicalName()));

            logger.info("Time taken for processing Access Vlan for PG {} {} ms", modelKey.getKey(),
                    stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            String msg = String.format("Error in processing Access Vlan : [%s] ", e.getMessage());
            logger.error(msg, e);
            // Failures are rethrown unchecked after logging, so one bad message fails this run.
            throw Throwables.propagate(e);
        }
        return Optional.absent();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The original messages are all kept; VLAN-change messages are only appended after them.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
        for (SelfDescribingMessageDO sdm : sdms) {
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                        // Only update events on DVPG objects can produce a VLAN-change message.
                        if (objectType != ObjectType.DVPG || changeEvent.getEventType() != ChangeEventType.UPDATE) {
                            continue;
                        }
                        for (PropertyChange pc : changeEvent.getChangeList()) {
                            // The path match ignores case, and the break limits each change event
                            // to at most one added message.
                            if (pc.getPropertyPath().equalsIgnoreCase("_vlans")) {
                                String hashKey = getHashKey(modelKey);
                                // When the DVPG cannot be read, no VLAN-change message is added
                                // for it.
                                if (hashKey == null) {
                                    break;
                                }
                                String sdmType = "com.pelvanix.model.change.DVPGVlanChange";
                                // The added message copies the whole original message, with all
                                // its payloads, and changes only its type and hash key.
                                retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).setType(sdmType).setHashKey(hashKey).build());
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // A payload that fails to parse or process is logged and skipped, while
                        // the remaining payloads are still examined.
                        logger.error("Unexpected error", ex);
                    }
                }
            }
        }
        return retSDMs;
    }

    /**
     * Any failure gives null: a missing object or a null session throws inside the try, and so
     * does a cast of a non-DVPG object.
     */
    private String getHashKey(ModelKey modelKey) {
        try {
            DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            return dvpg.getDvsVendorId();
        } catch (Exception e) {
            return null;
        }
    }
}
