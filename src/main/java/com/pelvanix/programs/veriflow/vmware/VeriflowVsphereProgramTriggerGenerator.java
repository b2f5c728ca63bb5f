/*
 * Turns changes to a VMware distributed virtual switch into per-host fetcher trigger messages.
 * Each trigger is wrapped in a SelfDescribingMessageDO keyed by host plus switch key.
 * vSphereFetcherTriggers compares the incoming vendor switch with the version stored just before
 * now, and getHosts sorts hosts into added, removed or port-modified. It then adds retries for
 * hosts that a stored DvsState lists as unprocessed. A per-switch map of full-run times, shared
 * across calls, forces a comparison against nothing after four hours. pnicPeerPortTrigger and
 * hostRemovalSdms build single-purpose triggers, and every public entry point yields nothing when
 * Veriflow is disabled.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.Clock;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.vf.DvsHostState;
import com.pelvanix.programs.vf.DvsState;
import com.pelvanix.programs.vf.DvsTrigger;
import com.pelvanix.programs.vf.DvsTriggerType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VeriflowVsphereProgramTriggerGenerator builds vSphere fetcher triggers and keeps track of the last full run
 * time of each dvs.
 *
 */
public class VeriflowVsphereProgramTriggerGenerator {

    /**
     * Maps switch object id to the time of its last full run, or to its first sighting if none has
     * happened yet. The first full run for a switch therefore comes only once four hours have
     * passed after it was first seen.
     */
    private final Map<Long, Long> dvsToFullRunTimeMap = new ConcurrentHashMap<>();

    private static final Logger logger =
        LoggerFactory.getLogger(VeriflowVsphereProgramTriggerGenerator.class.getName());

    public static final String VSPHERE_FETCHER_SDM_TYPE = "com.pelvanix.model.vsphere.fetcher.trigger";
    /**
     * A port is counted for its proxy host only when it is not in conflict and has a portgroup
     * key, connectee, state and proxy host. Ports failing any test are dropped from both
     * snapshots, so a port gaining or losing one of these fields shows up as a change.
     */
    final Predicate<DVPort> VALID_PORT_PREDICATE = p -> !p.getConflict() && p.hasPgKey() && p.hasConnectee()
        && p.hasState() && p.hasProxyHost();
    private final ConfigStore configStore;
    private static final long FULL_RUN_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(4);

    public VeriflowVsphereProgramTriggerGenerator(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Returns one trigger per affected host. It returns an empty list when Veriflow is off or the
     * switch is N1K-backed; otherwise it may block on config-store futures.
     */
    public Collection<SelfDescribingMessageDO> vSphereFetcherTriggers(int cid,
        @Nonnull DistributedVirtualSwitchData dvsCanonical, @Nonnull DVSwitch dvsVendor) throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        if (!DeploymentUtils.isVeriflowEnabled()) {
            logger.info("veriflow is disabled..");
            return sdms;
        }
        if (dvsCanonical.getDvsBackingType() == DvsBackingType.N1K) {
            logger.info("dvs {} is of type n1k", dvsCanonical.getModelKey());
            return sdms;
        }
        long nowTs = Clock.instance().getCurrentTimeMillis();
        // Reading at nowTs - 1 makes the session see the switch as stored before this call, which
        // is the old version to diff against.
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, nowTs - 1);
        ModelKey dvsMk = dvsCanonical.getModelKey();
        // With no model key no old object can be looked up, so oldDvs stays null and every host
        // with a valid port is reported as added.
        DVSwitch oldDvs = dvsMk == null ? null : getOldVendorObject(dvsMk, session);
        if (dvsMk == null) {
            // Blocks until the store returns the object id for the switch GUID, creating one if
            // needed, so the key below can be built.
            Long dvsOid =
                configStore.getOrCreateObjectIdWithStatus(cid, dvsCanonical.getObjectGuid()).get().getLeft();
            dvsMk = ModelKey.create(cid, ObjectType.DVS.getNumber(), dvsOid);
        }
        // Example: first seen at t=0 and called at 4h plus 1 ms, the gap of 14,400,001 exceeds
        // 14,400,000, so fullRun is set and the entry is reset. A gap of exactly 4h is not a full
        // run.
        dvsToFullRunTimeMap.putIfAbsent(dvsMk.getObjectId(), nowTs);
        // The stored value is a Base64-encoded DvsState protobuf; it is decoded further down only
        // when present.
        String dvsStateValue = configStore.getKeyValStore().get(cid, "DvsState-" + dvsMk.getKey()).get();
        if (dvsStateValue == null) {
            logger.info("Dvs state is null for dvs {}", dvsMk);
        }
        boolean fullRun = false;
        if (nowTs - dvsToFullRunTimeMap.get(dvsMk.getObjectId()) > FULL_RUN_INTERVAL_MILLIS) {
            dvsToFullRunTimeMap.put(dvsMk.getObjectId(), nowTs);
            fullRun = true;
        }
        // With no stored state, or on a full run, the switch is compared against null. Every host
        // with a valid port then becomes an added host and gets retriggered.
        DvsHostData dvsHostData =
            (dvsStateValue == null) | fullRun ? getHosts(null, dvsVendor) : getHosts(oldDvs, dvsVendor);
        logger.info("DvsHostData = " + dvsHostData);

        // Collects every host that already got a trigger, so the unprocessed-host retries below do
        // not trigger it a second time.
        Set<String> toBeProcessed = new HashSet<>();
        for (String host : dvsHostData.addedHosts) {
            DvsTrigger trigger =
                DvsTrigger.newBuilder().setHost(host).setTriggerType(DvsTriggerType.HOST_ADDED).setDvsMk(dvsMk.getKey())
                    .build();
            sdms.add(createSdm(dvsMk, host, trigger, nowTs));
            toBeProcessed.add(host);
        }
        logger.info("sdms size after addedHosts processing  = " + sdms.size());
        for (String host : dvsHostData.removedHosts) {
            DvsTrigger trigger =
                DvsTrigger.newBuilder().setHost(host).setTriggerType(DvsTriggerType.HOST_REMOVED)
                    .setDvsMk(dvsMk.getKey()).build();
            sdms.add(createSdm(dvsMk, host, trigger, nowTs));
            toBeProcessed.add(host);
        }
        logger.info("sdms size after removedHosts processing  = " + sdms.size());
        // Modified-host triggers carry the portgroup keys of the ports that differ, as computed by
        // getHosts.
        for (String host : dvsHostData.modifiedHosts.keySet()) {
            DvsTrigger trigger =
                DvsTrigger.newBuilder().setHost(host).setTriggerType(DvsTriggerType.HOST_PORT_MODIFIED)
                    .setDvsMk(dvsMk.getKey()).addAllPgKeys(dvsHostData.modifiedHosts.get(host)).build();
            sdms.add(createSdm(dvsMk, host, trigger, nowTs));
            toBeProcessed.add(host);
        }
        logger.info("sdms size after modifiedHosts processing  = " + sdms.size());
        if (dvsStateValue != null) {
            // A value that is not valid Base64 or protobuf throws out of the method, and no
            // triggers are returned.
            DvsState state = DvsState.newBuilder().mergeFrom(Base64.getDecoder().decode(dvsStateValue)).build();
            if (!state.getUnprocessedHostsList().isEmpty()) {
                for (DvsHostState host : state.getUnprocessedHostsList()) {
                    // A host still listed as unprocessed, and not triggered above, gets an
                    // UNRESOLVED_PORTS trigger even when the switch itself is unchanged.
                    if (!toBeProcessed.contains(host.getHostMor())) {
                        DvsTrigger trigger =
                            DvsTrigger.newBuilder().setHost(host.getHostMor())
                                .setTriggerType(DvsTriggerType.UNRESOLVED_PORTS).setDvsMk(dvsMk.getKey())
                                .build();
                        sdms.add(createSdm(dvsMk, host.getHostMor(), trigger, nowTs));
                    }
                }
            }
        }
        logger.info("sdms size final  = " + sdms.size());
        return sdms;
    }

    /**
     * The hash key is the host string followed by the switch key, so all triggers for one host on
     * one switch share a hash key.
     */
    private static SelfDescribingMessageDO createSdm(ModelKey dvsMk, String host, DvsTrigger payload,
        long timestamp) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(dvsMk.getCustomerId())
            .setSourceId("DvsStoreProgram").setHashKey(host + dvsMk.getKey())
            .setType(VSPHERE_FETCHER_SDM_TYPE).addPayloads(payload.toByteString()).setTimestamp(timestamp)
            .build();
    }

    private DvsHostData getHosts(@Nullable DVSwitch oldDvs, @Nonnull DVSwitch newDvs) {
        DvsHostData dvsHostData = new DvsHostData();

        // Equal messages yield empty sets and no change triggers. A null oldDvs is never equal, so
        // it falls through to the full comparison.
        if (newDvs.equals(oldDvs)) {
            return dvsHostData;
        }

        // Groups valid ports by proxy host value into sets. A host with no valid ports is absent
        // from the map.
        Map<String, Set<DVPort>> newPorts = newDvs.getPortList().stream().filter(VALID_PORT_PREDICATE).collect(
            Collectors.groupingBy(p -> p.getProxyHost().getVal(),
                Collectors.mapping(Function.identity(), Collectors.toSet())));
        Map<String, Set<DVPort>> oldPorts = oldDvs == null ? new HashMap<>()
            : oldDvs.getPortList().stream().filter(VALID_PORT_PREDICATE).collect(
                Collectors.groupingBy(p -> p.getProxyHost().getVal(),
                    Collectors.mapping(Function.identity(), Collectors.toSet())));

        // Example: new hosts {h1,h2} and old hosts {h2,h3} give added {h1}, removed {h3}, and h2
        // is compared port by port.
        dvsHostData.addedHosts.addAll(Sets.difference(newPorts.keySet(), oldPorts.keySet()));
        dvsHostData.removedHosts.addAll(Sets.difference(oldPorts.keySet(), newPorts.keySet()));

        Set<String> commonHosts = Sets.intersection(newPorts.keySet(), oldPorts.keySet());
        Sets.SetView<DVPort> difference;
        for (String commonHost : commonHosts) {
            // A port whose fields changed appears twice in the symmetric difference, once per
            // version. A port moved between portgroups therefore reports both its old and new
            // portgroup keys.
            difference = Sets.symmetricDifference(newPorts.get(commonHost), oldPorts.get(commonHost));
            if (!difference.isEmpty()) {
                dvsHostData.modifiedHosts.putIfAbsent(
                    commonHost, difference.stream().map(DVPort::getPgKey).collect(Collectors.toSet()));
            }
        }
        return dvsHostData;
    }

    private static class DvsHostData {
        Set<String> addedHosts = new HashSet<>();
        Set<String> removedHosts = new HashSet<>();
        Map<String, Set<String>> modifiedHosts = new HashMap<>();

        @Override
        public String toString() {
            return "DvsHostData{" + "addedHosts=" + addedHosts + ", removedHosts=" + removedHosts
                + ", modifiedHosts=" + modifiedHosts + '}';
        }
    }

    /**
     * Returns null when Veriflow is off, the NIC has no host device L2 switch reference, or that
     * switch has no distributed switch. If several references match, findAny takes any one of
     * them.
     */
    public SelfDescribingMessageDO pnicPeerPortTrigger(SwitchPort pnic, ISession session) throws Exception {
        if (!DeploymentUtils.isVeriflowEnabled()) {
            return null;
        }
        if (!pnic.getDeviceL2Switches().isEmpty()) {
            Optional<Reference> dl2s =
                pnic.getDeviceL2Switches().stream().filter(p -> p.getModelKey().getObjectType() == ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH_VALUE)
                    .findAny();
            if (dl2s.isPresent()) {
                // Loads only the canonical property and casts it; a stored entity of another class
                // throws ClassCastException.
                VmwareHostDeviceL2Switch dl2Entity =
                    (VmwareHostDeviceL2Switch) session.get(dl2s.get().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                ModelKey dvsMk = null;
                String host = VMwareModelUtils.getHostIdFromPnicGuid(pnic.getObjectGuid());
                if (dl2Entity != null && dl2Entity.getDistributedVirtualSwitch() != null) {
                    dvsMk = dl2Entity.getDistributedVirtualSwitch().getModelKey();
                }
                if (dvsMk != null) {
                    DvsTrigger trigger =
                        DvsTrigger.newBuilder().setHost(host).setTriggerType(DvsTriggerType.HOST_PORT_MODIFIED)
                            .setDvsMk(dvsMk.getKey()).build();
                    // The trigger carries no portgroup keys and is stamped with the session's init
                    // time rather than the clock.
                    return createSdm(dvsMk, host, trigger, session.getSessionInitTime());
                }
            }
        }
        return null;
    }

    /**
     * Builds a HOST_REMOVED trigger for each host referenced by the switch, resolving each host id
     * to its GUID asynchronously. It blocks until every lookup settles.
     */
    public List<SelfDescribingMessageDO> hostRemovalSdms(DistributedVirtualSwitchData dvs, long timestamp)
        throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        if (!DeploymentUtils.isVeriflowEnabled()) {
            return sdms;
        }
        // Callbacks run on whichever thread completes each lookup future, because of
        // directExecutor, so appends go through a synchronized wrapper.
        final List<SelfDescribingMessageDO> syncSdms = Collections.synchronizedList(sdms);
        final ModelKey dvsMk = dvs.getModelKey();
        List<ListenableFuture<Void>> fList = new ArrayList<>();
        for (Reference hostRef : dvs.getHosts()) {
            ListenableFuture<List<String>> hostGuidsF =
                configStore.getObjectGUIDForId(dvsMk.getCustomerId(), hostRef.getModelKey().getObjectId());
            fList.add(Futures.transform(hostGuidsF, new com.google.common.base.Function<List<String>, Void>() {
                @Nullable
                @Override
                public Void apply(@Nullable List<String> guids) {
                    // A host whose id maps to no GUID is skipped; when several GUIDs come back,
                    // only the first is used.
                    if (guids == null || guids.isEmpty()) return null;
                    String hostGuid = guids.get(0);
                    String hostMor = VMwareModelUtils.getVendorIdFromObjectGuid(hostGuid);
                    DvsTrigger trigger =
                        DvsTrigger.newBuilder().setHost(hostMor).setTriggerType(DvsTriggerType.HOST_REMOVED)
                            .setDvsMk(dvsMk.getKey()).setHost(hostMor).build();
                    syncSdms.add(createSdm(dvsMk, hostMor, trigger, timestamp));
                    return null;
                }
            }, MoreExecutors.directExecutor()));
        }
        // successfulAsList waits for all lookups but does not fail when some do. Hosts whose
        // lookup fails are left out of the result, and order follows completion.
        Futures.successfulAsList(fList).get();
        return sdms;
    }

    /**
     * Returns the switch from the stored vendor wrapper at the session's time. It returns null if
     * nothing is stored or the wrapped object is not a DVSwitchManagedEntity.
     */
    private DVSwitch getOldVendorObject(ModelKey dvsMk, IReadSession session) throws Exception {
        com.google.common.base.Optional<VendorWrapperObject> op =
            ConfigStoreUtils.retrieveVendorObject(session.getConfigStore(), dvsMk, VendorWrapperObject.class,
                session.getSessionInitTime());
        if (op.isPresent()) {
            Object oldVDSVendorObj = op.get().getVmware();
            if (oldVDSVendorObj instanceof DVSwitchManagedEntity) {
                DVSwitchManagedEntity dvs = (DVSwitchManagedEntity) oldVDSVendorObj;
                return dvs.getDvs();
            }
        }
        return null;
    }

}
