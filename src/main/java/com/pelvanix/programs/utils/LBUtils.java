/*
 * Builds open and close custom events for load-balancer pool members, pools, virtual servers and
 * the VMs behind service nodes, based on the state each entity currently reports. Each generator
 * returns a list of SelfDescribingMessageDO made by NSXTSdmUtils. A down condition gives OPEN
 * events, an up condition gives CLOSE events, and any other state gives no events. Some generators
 * read pools, members or VMs from a session at the canonical property to find related keys, and
 * getRelatedModelKeys gathers member, pool and virtual server keys for the VM generator. The
 * methods are static and share only the logger.
 */
package com.pelvanix.programs.utils;

import com.google.common.collect.Iterables;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LBUtils {
    public static final Logger logger = LoggerFactory.getLogger(LBUtils.class.getName());

    /**
     * Private so the static helpers are never instantiated.
     */
    private LBUtils() {
    }

    /**
     * @param lbcorePoolMember   nsxt pool member
     * @param lbcorePoolMemberMK pool member entity model key
     * @return list of event
     */
    public static List<SelfDescribingMessageDO> generateEventIfPoolMemberIsDown(LBCorePoolMember lbcorePoolMember,
                                                                                ModelKey lbcorePoolMemberMK,
                                                                                ISession session, long currentTime) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        try {
            List<ModelKey> relatedEntities = new ArrayList<>();
            // The pool key always goes in first, so the size check further down can tell whether
            // any virtual server keys were added.
            relatedEntities.add(lbcorePoolMember.getLbPool().getModelKey());
            // DISABLED and FORCED_OFFLINE open the event, ENABLED closes it, and any other state
            // returns an empty list.
            if ((GLBSEPState.DISABLED == lbcorePoolMember.getState()) || (GLBSEPState.FORCED_OFFLINE == lbcorePoolMember.getState())) {
                // The pool is loaded from the session, not read from the reference, because its
                // virtual server list is needed.
                LBCorePool lbCorePool =
                        (LBCorePool) session.get(lbcorePoolMember.getLbPool().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                                .get();
                if ((lbCorePool != null) && (lbCorePool.getVirtServers().size() != 0)) {
                    relatedEntities.addAll(lbCorePool.getVirtServers().stream().map(vs -> vs.getModelKey()).collect(Collectors.toList()));
                }
                // Example: a pool with zero virtual servers leaves only the pool key, size 1, so
                // no OPEN event is produced. The CLOSE branch has no such check.
                if (relatedEntities.size() < 2) {
                    return sdms;
                }
                // The same related list is passed both as the related entities and as the payload.
                sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.LBPoolMemberDownEvent, lbcorePoolMemberMK,
                        relatedEntities, lbcorePoolMember.getManager().getModelKey(),
                        CustomEventInfo.OperationType.OPEN, currentTime, relatedEntities, null));
            } else if (GLBSEPState.ENABLED == lbcorePoolMember.getState()) {
                sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.LBPoolMemberDownEvent, lbcorePoolMemberMK,
                        relatedEntities, lbcorePoolMember.getManager().getModelKey(),
                        CustomEventInfo.OperationType.CLOSE, currentTime));
            }
        } catch (Exception e) {
            logger.error("Exception while generating events for pool member", e);
        }

        return sdms;
    }

    /**
     * Emits one event per virtual server of the pool. A true flag together with a pool that still
     * lists members gives OPEN events. A false flag gives CLOSE events. A true flag with no listed
     * members gives nothing.
     */
    public static List<SelfDescribingMessageDO> generateEventIfPoolIsEmpty(LBCorePool lbcorePool, ModelKey lbcorePoolMK,
                                                                            boolean isNewPoolEmpty, long currentTime) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        // Each event is tied to one virtual server, so a pool with no virtual servers produces
        // none.
        if ((lbcorePool.getVirtServers() == null) || (lbcorePool.getVirtServers().size() == 0)) {
            logger.info("No Virtual servers in pool {}, nothing to do", lbcorePool.getObjectGuid());
            return sdms;
        }

        // A pool without its own model key yields an empty list in both cases.
        if (lbcorePool.getModelKey() != null) {
            if (isNewPoolEmpty && CollectionUtils.isNotEmpty(lbcorePool.getPoolMembers())) {
                for (Reference virtServerRef : lbcorePool.getVirtServers()) {
                    List<ModelKey> relatedEntities = new ArrayList<>();
                    relatedEntities.add(virtServerRef.getModelKey());
                    // The payload here is the virtual server reference, not a key list.
                    sdms.add(
                            NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.LBPoolEmptyEvent, lbcorePoolMK,
                                    relatedEntities, lbcorePool.getManager().getModelKey(), CustomEventInfo.OperationType.OPEN,
                                    currentTime, virtServerRef, null));
                }
            } else if (!isNewPoolEmpty) {
                for (Reference virtServerRef : lbcorePool.getVirtServers()) {
                    List<ModelKey> relatedEntities = new ArrayList<>();
                    relatedEntities.add(virtServerRef.getModelKey());
                    sdms.add(
                            NSXTSdmUtils.createCustomEventSDM(ObjectType.LBPoolEmptyEvent, lbcorePoolMK,
                                    relatedEntities, lbcorePool.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE,
                                    currentTime));
                }
            }
        }
        return sdms;
    }

    /**
     * Emits one event per virtual server. The event is OPEN when member entities were loaded and
     * none counts as up, and CLOSE otherwise. Example: two virtual servers and three loaded
     * members all DISABLED give two OPEN events, while one ENABLED member gives two CLOSE events.
     * Exceptions are not caught here and reach the caller.
     */
    public static List<SelfDescribingMessageDO> generateEventIfPoolIsDown(LBCorePool lbcorePool,
                                                                           Set<Reference> poolMembers,
                                                                           ModelKey lbcorePoolMK,
                                                                           SessionUtils sessionUtils, long currentTime)
            throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        if ((lbcorePool.getVirtServers() == null) || (lbcorePool.getVirtServers().size() == 0)) {
            return sdms;
        }

        // Declared outside the loop, so once it is set to true it stays true for later virtual
        // servers.
        boolean poolHasMembers = false;

        for (Reference virtSvrReference : lbcorePool.getVirtServers()) {
            List<ModelKey> relatedEntities = new ArrayList<>();
            relatedEntities.add(virtSvrReference.getModelKey());
            List<LBCorePoolMember> enabledPoolMembers = new ArrayList<>();
            // The members are fetched again for each virtual server, and the result is the same on
            // each pass.
            if (CollectionUtils.isNotEmpty(poolMembers)) {
                List<ModelKey> modelKeys = poolMembers.stream().map(reference -> reference.getModelKey())
                        .collect(Collectors.toList());
                // All member keys are loaded in a single batch through sessionUtils.
                Iterable<LBCorePoolMember> lbCorePoolMembers =
                        sessionUtils.<LBCorePoolMember>getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()).get();

                if ((lbCorePoolMembers != null) && (Iterables.size(lbCorePoolMembers) != 0)) {
                    poolHasMembers = true;
                    for (LBCorePoolMember poolMember : lbCorePoolMembers) {
                        // ENABLED and UNKNOWN_SEPSTATE count as up. A member with a null state
                        // matches neither test, so it counts as down.
                        if (((poolMember.getState() != null) && (GLBSEPState.ENABLED == poolMember.getState())) ||
                            (GLBSEPState.UNKNOWN_SEPSTATE == poolMember.getState())) {
                            enabledPoolMembers.add(poolMember);
                        }
                    }
                }
            }

            // With no member references, or no loaded members, poolHasMembers stays false and the
            // branch falls through to CLOSE.
            if (poolHasMembers && CollectionUtils.isEmpty(enabledPoolMembers)) {
                sdms.add(NSXTSdmUtils
                        .createCustomEventSDMWithPayload(ObjectType.LBPoolDownEvent, lbcorePoolMK, relatedEntities,
                                lbcorePool.getManager().getModelKey(), CustomEventInfo.OperationType.OPEN,
                                currentTime, virtSvrReference, null));
            } else {
                sdms.add(
                        NSXTSdmUtils.createCustomEventSDM(ObjectType.LBPoolDownEvent, lbcorePoolMK,
                                relatedEntities, lbcorePool.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE,
                                currentTime));
            }
        }

        return sdms;
    }

    /**
     * @param lbCoreVirtualServer   nsxt virtual server
     * @param lbCoreVirtualServerMK virtual server entity model key
     * @return list of event
     */
    public static List<SelfDescribingMessageDO> generateEventIfVirtualServerIsDown(LBCoreVirtualServer lbCoreVirtualServer,
                                                                                    ModelKey lbCoreVirtualServerMK,
                                                                                    long currentTime) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        // The related list is always empty here. Any state other than these three gives no event.
        // Exceptions propagate to the caller.
        if ((GLBSEPState.DISABLED == lbCoreVirtualServer.getState()) || (GLBSEPState.FORCED_OFFLINE == lbCoreVirtualServer.getState())) {
            sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.LBVirtualServerDisableEvent,
                    lbCoreVirtualServerMK, new ArrayList<>(), lbCoreVirtualServer.getManager().getModelKey(),
                    CustomEventInfo.OperationType.OPEN, currentTime));
        } else if (GLBSEPState.ENABLED == lbCoreVirtualServer.getState()) {
            sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.LBVirtualServerDisableEvent,
                    lbCoreVirtualServerMK, new ArrayList<>(), lbCoreVirtualServer.getManager().getModelKey(),
                    CustomEventInfo.OperationType.CLOSE, currentTime));
        }

        return sdms;
    }

    /**
     * Returns a map with exactly one entry. The key tells whether any member's pool has virtual
     * servers, and the value holds every member, pool and virtual server key that was collected.
     * Example: one member whose pool has two virtual servers gives {true: 4 keys}. An empty input
     * gives {false: empty set}. Members that share a pool add its keys once, because the result is
     * a set.
     */
    public static Map<Boolean, Set<ModelKey>> getRelatedModelKeys(Set<Reference> poolMembers,
                                                                   ISession session) throws Exception {
        Map<Boolean, Set<ModelKey>> relatedEntitiesMap = new HashMap<>();
        boolean hasVirtualServerFound = false;
        Set<ModelKey> relatedMK = new HashSet<>();
        if (!poolMembers.isEmpty()) {
            for (Reference poolMemberReference : poolMembers) {
                // The member's own key is added even when the member cannot be loaded.
                relatedMK.add(poolMemberReference.getModelKey());
                LBCorePoolMember lbCorePoolMember =
                        (LBCorePoolMember) session.get(poolMemberReference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                                .get();
                // A member with no pool reference contributes only its own key.
                if (lbCorePoolMember != null && lbCorePoolMember.getLbPool() != null
                        && lbCorePoolMember.getLbPool().getModelKey() != null) {
                    ModelKey poolMK = lbCorePoolMember.getLbPool().getModelKey();
                    relatedMK.add(poolMK);
                    LBCorePool lbPool =
                            (LBCorePool) session.get(poolMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    // The flag turns true only when at least one pool lists a virtual server. A
                    // pool with none adds only its own key.
                    if (lbPool != null && lbPool.getVirtServers() != null && lbPool.getVirtServers().size() != 0) {
                        hasVirtualServerFound = true;
                        relatedMK.addAll(
                                lbPool.getVirtServers().stream().map(vs -> vs.getModelKey()).collect(Collectors.toList()));

                    }
                }
            }
        }
        relatedEntitiesMap.put(hasVirtualServerFound, relatedMK);
        return relatedEntitiesMap;
    }

    /**
     * @param lbCoreServiceNode   vm service node (agent)
     * @param lbCoreServiceNodeMK vm service node (agent) model key
     * @return list of event
     */
    public static List<SelfDescribingMessageDO> generateEventIfVMIsDown(LBCoreServiceNode lbCoreServiceNode,
                                                                         ModelKey lbCoreServiceNodeMK,
                                                                         Set<Reference> poolMembers, ISession session,
                                                                         long currentTime) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        try {
            Reference vmRef = lbCoreServiceNode.getVmRef();

            // A service node without a VM reference produces no event.
            if ((vmRef == null) || (vmRef.getModelKey() == null)) {
                logger.info("no vm found for service node {}", lbCoreServiceNode.getName());
                return sdms;
            }

            ModelKey vmMk = vmRef.getModelKey();
            VirtualMachineData vm =
                    (VirtualMachineData) session.get(vmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A referenced VM that cannot be loaded is logged and produces no event.
            if (vm == null) {
                logger.error("vm {} entity is not present for service node {}", vmMk, lbCoreServiceNode.getName());
                return sdms;
            }
            // A missing runtime or a blank power state gives no event, so no decision is made
            // without a state.
            if (vm.getRuntime() == null || StringUtils.isEmpty(vm.getRuntime().getPowerState())) {
                return sdms;
            }
            String powerState = vm.getRuntime().getPowerState();
            // Down states and up states below both match the enum names ignoring case. Any other
            // power state produces no event.
            if (ServerRuntime.PowerState.POWEREDOFF.name().equalsIgnoreCase(powerState) || ServerRuntime.PowerState.STANDBY.name()
                    .equalsIgnoreCase(powerState) || ServerRuntime.PowerState.SUSPENDED.name().equalsIgnoreCase(powerState)) {
                // Related keys are gathered only on the down path. The CLOSE path does not need
                // them.
                Map<Boolean, Set<ModelKey>> relatedMkMap = getRelatedModelKeys(poolMembers, session);
                // The map has a single entry, so findFirst reads the flag. False means no pool
                // with a virtual server was found, and no OPEN event is sent.
                if (!relatedMkMap.keySet().stream().findFirst().get()) {
                    logger.error("no related Entities found for vm {}", vmMk);
                    return sdms;
                }
                // The key set is copied into a new list, so appending the VM key does not change
                // the set that was returned.
                List<ModelKey> relatedMks = new ArrayList<>(relatedMkMap.values().stream().findFirst().get());
                relatedMks.add(vm.getModelKey());
                // The payload is a reference to the VM key.
                sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.LBPoolMemberVMDownEvent,
                        lbCoreServiceNodeMK, relatedMks, lbCoreServiceNode.getManager().getModelKey(),
                        CustomEventInfo.OperationType.OPEN, currentTime, new Reference(vm.getModelKey()), null));

            } else if (ServerRuntime.PowerState.POWEREDON.name().equalsIgnoreCase(powerState) || ServerRuntime.PowerState.RUNNING
                    .name().equalsIgnoreCase(powerState)) {
                // The CLOSE event carries an empty related list.
                sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.LBPoolMemberVMDownEvent, lbCoreServiceNodeMK,
                        new ArrayList<>(), lbCoreServiceNode.getManager().getModelKey(),
                        CustomEventInfo.OperationType.CLOSE, currentTime));
            }
        } catch (Exception e) {
            // Failures, including a null manager or a failed session read, are logged and whatever
            // list exists is returned. That list is empty, because an event is added only as the
            // final step.
            logger.error("Exception while generating events", e);
        }

        return sdms;
    }
}
