/*
 * Keeps the stored network model in step with a VMware distributed virtual switch (DVS). From the
 * DVS, its portgroups and its ports it derives per-host device L2 switches, switch port groups,
 * uplink and underlay switch ports, and one device switch per host. processCreate and
 * processUpdate are the entry points. Both first classify every portgroup through PGData.setPgType
 * and record the uplink and VTEP portgroups on the canonical DVS, then build or adjust the objects
 * for each host. Objects are written through the session, either one at a time with store or in
 * parallel with storeAsync on a shared BatchOperation, which each caller ends with complete().
 * Deletes and field patches are not applied here; they are appended to the caller's sdms list.
 */
package com.pelvanix.programs.layer2.vmware.dvs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.DeviceSwitch;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.ISwitchPortBase.SwitchPortType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortBase;
import com.pelvanix.model.core.SwitchPortGroup;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Connectee;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchPortConnecteeConnecteeType;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBase;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceSwitch;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.layer2.vmware.dvs.DVSDiffComputer.DVSDiff;
import com.pelvanix.programs.layer2.vmware.dvs.DVSDiffComputer.DVSDiff.PortsDiff;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.common.utils.CommonUtils.getObjectGuid;
import static com.pelvanix.model.vmware.VMwareModelUtils.appendPortKeyPrefix;
import static com.pelvanix.model.vmware.VMwareModelUtils.getDeviceL2SwitchObjectGUID;
import static com.pelvanix.model.vmware.VMwareModelUtils.getDeviceSwitchObjectGUID;
import static com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions.getHostPnicSwitchPortGuid;
import static com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions.getServerNetworkInterfaceObjectGuid;
import static com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions.getSwitchPortGroupGuid;
import static com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions.getSwitchPortUnderlayGuid;

public class DVSProcessor {

    /**
     * Public instance logger. It is also handed to the BatchOperation, so failures in submitted
     * tasks are logged under this class.
     */
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Current wire form of the switch. Its mor, manager id, host list and port list drive every
     * lookup and every GUID built in this class.
     */
    private final DVSwitch dvs;
    private final int customerId;
    /**
     * Canonical stored DVS entity. Its dvpg references select which portgroups are loaded, and its
     * model key is the start vertex of every graph traversal.
     */
    private final DistributedVirtualSwitchData dvsCanonical;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final ModelGraph modelGraph;
    /**
     * Debug context tagged with this class's simple name. It is passed to every session.store
     * call, both synchronous and asynchronous.
     */
    private final DebugContext debugContext = DebugContext.create(getClass().getSimpleName());
    /**
     * Caller-owned list of self-describing messages. Delete SDMs and generic field-update SDMs are
     * appended here; this class only adds to the list and never applies its contents.
     */
    private final List<SelfDescribingMessageDO> sdms;
    private final InventoryUtils inventoryUtils;
    /**
     * Shared by every storeAsync and per-host task submission. Each group of submissions is
     * followed by complete() before its results are read or the method returns.
     */
    private final BatchOperation batchOperation;
    private final ListeningExecutorService executor;

    /**
     * Field names used in generic field-update SDMs for pnic switch ports. The values are built in
     * createFieldUpdateData.
     */
    private static final String UPLINK_KEY = "uplink";
    private static final String CONNECTION_TYPE_KEY = "connectionType";
    private static final String CONNECTED_KEY = "connected";
    private static final String SUB_TYPES_KEY = "subTypes";
    private static final String PORT_KEY = "portKey";
    private static final String SWITCH_PORT_TYPE_KEY = "switchPortType";
    private static final String VLANS_KEY = "_vlans";
    private static final String DEVICE_KEY = "device";
    private static final String MODE_KEY = "mode";

    /**
     * Port filter used only when adding hosts. It keeps a port only if the port is not in conflict
     * and carries a portgroup key, a connectee, a state and a proxy host. Callers that index all
     * ports rely on getPgData's own proxy-host and connectee filter instead.
     */
    static final Predicate<DVPort> VALID_PORT_PREDICATE = p ->
            !p.getConflict() &&
                    p.hasPgKey() &&
                    p.hasConnectee() &&
                    p.hasState() &&
                    p.hasProxyHost();


    /**
     * Builds its helpers from the given session. The executor is assigned before the
     * BatchOperation is created, because that constructor reads the field.
     */
    public DVSProcessor(ListeningExecutorService executor, DistributedVirtualSwitchData dvsCanonical, DVSwitch dvs, int currentCustomerId,
                        ISession session, List<SelfDescribingMessageDO> sdms) {
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.customerId = currentCustomerId;
        this.dvs = dvs;
        this.dvsCanonical = dvsCanonical;
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        this.sdms = sdms;
        this.inventoryUtils = new InventoryUtils(session);
        this.executor = executor;
        this.batchOperation = new BatchOperation(this.executor, this.logger);
    }

    /**
     * Full build for a new DVS. It loads every portgroup referenced by the canonical DVS, records
     * which of them are uplink or VTEP portgroups, and creates the per-host objects for every host
     * on the switch. It finishes by storing one device switch per host.
     */
    public void processCreate() throws Exception {

        logger.info("Processing DVS Create for dvs {}", dvs.getMor().getVal());
        // Collected into a set, so duplicate portgroup references load each entity only once.
        Set<ModelKey> dvpgMKs = dvsCanonical.getDvpgs().stream().map(Reference::getModelKey)
                .collect(Collectors.toSet());
        Iterable<DistributedVirtualPortgroupData> dvpgs = sessionUtils
                .<DistributedVirtualPortgroupData>getEntities(dvpgMKs, BaseCoreEntity.PropertyName._canonical.name()).get();

        populateUplinkAndVtepDVPGs(dvsCanonical, dvpgs);

        Set<String> hosts = dvs.getHostList().stream().map(ManagedObjectReferenceDO::getVal)
                .collect(Collectors.toSet());

        handleDVSAddHostsAndStore(dvpgs, hosts);

        logger.info("DONE Processing DVS Create for dvs {}", dvs.getMor().getVal());

    }

    /**
     * Incremental update. It diffs the previous wire form against the current one and returns
     * early when nothing changed. Otherwise it applies the changes in a fixed order: removed
     * hosts, added hosts, added portgroups, and then per-portgroup port changes. The per-host
     * device switches are stored last, so they pick up device L2 switch references collected from
     * both the host and portgroup steps.
     */
    public void processUpdate(DVSwitch oldDvs) throws Exception {
        String dvsMoref = dvs.getMor().getVal();
        logger.info("START DVS::processUpdate for dvs {}", dvsMoref);
        DVSDiff diff = new DVSDiffComputer().diff(oldDvs, dvs);
        if(!diff.hasDiff()) {
            logger.info("In DVS::processUpdate for dvs {}. No changes", dvsMoref);
            return;
        }

        Set<ModelKey> dvpgMKs = dvsCanonical.getDvpgs().stream().map(Reference::getModelKey).collect(Collectors.toSet());
        Iterable<DistributedVirtualPortgroupData> dvpgs = sessionUtils.<DistributedVirtualPortgroupData>getEntities(dvpgMKs,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        // Classification is recomputed from the freshly loaded portgroups on every update, so the
        // uplink and VTEP sets on the canonical DVS reflect the latest names and uplink flags.
        populateUplinkAndVtepDVPGs(dvsCanonical, dvpgs);

        // Keyed by vendor id (the portgroup moref) to translate diff.dvpgAdded morefs into model
        // keys. Collectors.toMap throws if two loaded portgroups share a vendor id.
        Map<String, DistributedVirtualPortgroupData> dvpgMorToDVPG =
                StreamSupport.stream(dvpgs.spliterator(), false)
                        .collect(Collectors.toMap(BaseDataEntity::getVendorId, Function.identity()));

        // Starts empty. It is replaced by the host-add result when hosts were added, and the
        // portgroup-add step then fills an entry for every current host it lacks.
        Map<String, Set<ModelKey>> deviceSwitchMap = new HashMap<>();

        if(!diff.hostsRemoved.isEmpty()) {
            logger.info("Hosts removed from DVS {} = [{}]", dvsMoref, diff.hostsRemoved);
            handleHostsRemoved(dvpgs, diff.hostsRemoved);
        }

        if(!diff.hostsAdded.isEmpty()) {
            logger.info("Hosts added to DVS {} = [{}]", dvsMoref, diff.hostsAdded);
            deviceSwitchMap = handleDVSAddHostsInternal(dvpgs, diff.hostsAdded);
        }


        if(!diff.dvpgAdded.isEmpty()) {
            logger.info("DVPGs added to DVS {} = [{}]", dvsMoref, diff.dvpgAdded);

            // Added morefs whose portgroup entity is not yet among the loaded ones are dropped
            // here rather than failing.
            Set<ModelKey> dvpgAddedMKs = diff.dvpgAdded.stream()
                    .filter(dvpgMorToDVPG::containsKey)
                    .map(dvpgMor -> dvpgMorToDVPG.get(dvpgMor).getModelKey())
                    .collect(Collectors.toSet());
            handleDVPGsAddedInternal(dvpgAddedMKs, dvpgs, deviceSwitchMap);
        }

        // Second index, by portgroup key, because the port diff is grouped by the key carried on
        // each port rather than by moref.
        Map<String, DistributedVirtualPortgroupData> dvpgKeyToDVPG =
                StreamSupport.stream(dvpgs.spliterator(), false).collect(Collectors.toMap(PortgroupBase::getKey, Function.identity()));

        for(String pgKey : diff.pgKeyPortsDiff.keySet()) {
            DistributedVirtualPortgroupData dvpg = dvpgKeyToDVPG.get(pgKey);
            if(dvpg == null) {
                logger.info("DVPG with key {} hasn't yet arrived", pgKey);
                continue;
            }
            // Newly added portgroups were already built from the full current port list by
            // handleDVPGsAddedInternal, so applying their port diff again would double-count
            // connectees.
            if(diff.dvpgAdded.contains(dvpg.getVendorId())) { //Do not process this dvpg no need it was newly added
                logger.info("Not processing dvpg {} as its in dvpgAdded set", dvpg.getModelKey());
                continue;
            }
            logger.info("PortsDiff for to DVS [{}] dvpg [{}] = [{}]", dvsMoref, dvpg.getModelKey(), diff.pgKeyPortsDiff.get(pgKey));
            PortsDiff  portsDiff = diff.pgKeyPortsDiff.get(pgKey);
            // Uplink portgroups carry pnic ports, so only their uplink switch ports change. VTEP
            // portgroups carry vmknics and also act as underlay uplinks for VXLAN switches, so
            // both handlers run. Every other portgroup only updates its vnic and vmknic
            // membership.
            if(dvpg.isUplink()) {
                handlePnicPortChanges(portsDiff);
            }
            else if (VMwareModelUtils.isVTEP(dvpg.getName())) {
                handleVnicVmknicPortsChanges(dvpg, portsDiff);
                handleVtepSPChanges(portsDiff);
            }
            else {
                handleVnicVmknicPortsChanges(dvpg, portsDiff);
            }
        }
        //Store derived objects
        storeHostDeviceSwitch(deviceSwitchMap);

        logger.info("END DVS::processUpdate for dvs {}", dvsMoref);
    }

    /**
     * Tears down what removed hosts had under this DVS. It walks DVS to portgroups to device L2
     * switches, keeping only the switches whose host is one of the removed hosts. It queues
     * deletes for their switch port groups, underlay ports and the switches themselves. Pnic ports
     * belong to the host, so they are kept and only unlinked from these switches.
     */
    private Set<VmwareHostDeviceL2Switch> handleHostsRemoved(Iterable<DistributedVirtualPortgroupData> allDvps, Set<String> hostsRemoved)
            throws Exception {
        // Maps host model key to moref. The traversal filter then tests membership by the host
        // model key stored on each device L2 switch.
        Map<ModelKey, String> hostMap = getHostMKToMorMap(dvs.getManagerId(), hostsRemoved);
        Processor<Vertex, ModelVertex> p = new PathProcessorBuilder(modelGraph)
                .start(dvsCanonical.getModelKey().getKey())
                .rel("dvpgs.deviceL2Switches")
                .filterClass(VmwareHostDeviceL2Switch.class)
                .filterFunction(
                        vertex -> hostMap.containsKey(((VmwareHostDeviceL2Switch) ((Vertex) vertex).getRawElement())
                                .getHost().getModelKey()))
                .build();

        Set<VmwareHostDeviceL2Switch> deviceL2Switches = new HashSet<>();
        Set<ModelKey> spgs = new HashSet<>(), spMKs = new HashSet<>();

        while(p.hasNext()) {
            VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch)(p.next().getRawElement());
            deviceL2Switches.add(deviceL2Switch);
            // A switch port base can be a port group or a switch port, so only port-group model
            // keys are collected for deletion here.
            spgs.addAll(deviceL2Switch.getSwitchPortBases().stream().map(Reference::getModelKey).filter(mk ->
                    mk.getObjectType() == ObjectType.SWITCH_PORT_GROUP.getNumber()
            ).collect(Collectors.toSet()));
            spMKs.addAll(deviceL2Switch.getUplinkPorts().stream().map(Reference::getModelKey).filter(mk ->
                    mk.getObjectType() == ObjectType.SWITCH_PORT.getNumber()
            ).collect(Collectors.toSet()));
        }
        //Generate delete sdms for spgs
        sdms.addAll(spgs.stream().map(spg -> inventoryUtils.generateDeleteSDM(spg, this.getClass().getSimpleName()))
                .collect(Collectors.toSet()));

        //Remove refs to the to-be-deleted device switches and generate delete sdms for the uplink spports
        Iterable<SwitchPort> switchPorts = sessionUtils.<SwitchPort>getEntities(spMKs, BaseCoreEntity.PropertyName._canonical.name()).get();
        // PNIC ports are stored at once with the back references to every removed-host switch
        // stripped. Other ports get a delete SDM only when they carry an underlay vmknic, which is
        // how getOrCreateUnderlaySwitchPort marks them.
        for(SwitchPort sp : switchPorts) {
            SwitchPortType type = sp.getSwitchPortType();
            if(type == SwitchPortType.PNIC) {
                deviceL2Switches.stream().forEach(dl2s ->
                        sp.removeDeviceL2Switch(new Reference(dl2s.getModelKey())));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
            }
            else {
                if(sp.getUnderlayVmknic() != null) {
                    sdms.add(inventoryUtils.generateDeleteSDM(sp.getModelKey(), this.getClass().getSimpleName()));
                }
            }
        }

        //Generate delete sdms for the device switches;
        sdms.addAll(deviceL2Switches.stream().map(dl2s -> inventoryUtils.generateDeleteSDM(dl2s.getModelKey(), this.getClass().getSimpleName()))
                .collect(Collectors.toSet()));

        return deviceL2Switches;
    }

    /**
     * Writes the new VLAN set onto every switch port base under the portgroup's device L2
     * switches. That covers the port groups as well as any uplink switch ports that
     * addUplinkToDeviceL2Switches attached as switch port bases. Each entity is stored
     * synchronously as it is visited.
     */
    void handleDVPGVlanChange(ModelKey dvpgMK, Set<com.pelvanix.model.core.Vlan> newVlans) throws Exception {

        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph).start(dvpgMK.getKey())
                .rel("deviceL2Switches.switchPortBases")
                .build();

        while(processor.hasNext()) {
            SwitchPortBase switchPortBase = (SwitchPortBase) processor.next().getRawElement();
            switchPortBase.setVlans(newVlans);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                    switchPortBase, debugContext);
        }
    }

    /**
     * Converts the given portgroups' device L2 switches to logical switches. It detaches the DVS
     * uplink ports and attaches the VTEP underlay ports for the same host. Both port sets are
     * rebuilt from the current, unfiltered port list before the loop, and they are stored once
     * after every portgroup is handled.
     */
    void handleDVPGVlanToVxlanChange(Set<ModelKey> dvpgMKs, Iterable<DistributedVirtualPortgroupData> dvpgs) throws
            Exception {
        String dvsMor = dvs.getMor().getVal();
        String managerId = dvs.getManagerId();
        Set<String> hosts = dvs.getHostList().stream().map(ManagedObjectReferenceDO::getVal)
                .collect(Collectors.toSet());

        // Indexes every port by portgroup key without VALID_PORT_PREDICATE; getPgData still drops
        // ports lacking a proxy host on the switch, a connectee or a state.
        Multimap<String, DVPort> pgKeyToPorts = Multimaps.index(dvs.getPortList(), port -> port.getPgKey());
        Set<PGData> pgDataSet = getPGDataSet(pgKeyToPorts, dvpgs, hosts);

        Set<PGData> vtepPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType == PGData.PGType.VTEP).collect(
                Collectors.toSet());
        Set<PGData> uplinkPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType ==
                PGData.PGType.UPLINK).collect(Collectors.toSet());

        logger.info("dvs {} ,vtepPGs = {}", dvsMor, vtepPGDataSet.size());
        Multimap<ModelKey, SwitchPort> hostVtepSPs = getDVPGHostUplinks(managerId, vtepPGDataSet, hosts);
        Multimap<ModelKey, SwitchPort> hostUplinks = getDVPGHostUplinks(managerId, uplinkPGDataSet, hosts);

        for(ModelKey dvpgMK : dvpgMKs) {
            DistributedVirtualPortgroupData dvpgData = (DistributedVirtualPortgroupData)session.get(dvpgMK,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            // Portgroups that have no stored canonical entity are skipped without error.
            if(dvpgData != null) {
                Iterable<VmwareHostDeviceL2Switch> dl2s = sessionUtils.<VmwareHostDeviceL2Switch>getEntities(
                        dvpgData.getDeviceL2Switches().stream().map(reference -> reference.getModelKey()).collect(Collectors.toSet()),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                dl2s.forEach(dl2 -> dl2.setType(SwitchType.VMWARE_SWITCH_LOGICAL_SWITCH));
                // Removal runs before addition, so a port present in both multimaps for a host
                // ends up attached.
                removeUplinkFromDeviceL2Switches(dl2s, hostUplinks);
                addUplinkToDeviceL2Switches(dl2s, hostVtepSPs);
                store(dl2s);
            }
        }
        store(hostVtepSPs.values());
        store(hostUplinks.values());
    }

    /**
     * Standalone entry for portgroup additions. It uses a fresh host-to-model-key map and stores
     * the resulting device switches immediately.
     */
    void handleDVPGsAdded(Set<ModelKey> addedDVPGMKs, Iterable<DistributedVirtualPortgroupData> dvpgs) throws Exception {
        Map<String, Set<ModelKey>> deviceSwitchMap = new HashMap<>();
        handleDVPGsAddedInternal(addedDVPGMKs, dvpgs, deviceSwitchMap);
        storeHostDeviceSwitch(deviceSwitchMap);
    }

    /**
     * For each host it fetches or builds the host's device switch and adds a reference to every
     * collected device L2 switch. The switch is queued for an asynchronous store, and complete()
     * runs once after all hosts are queued. The map entry's set is replaced with null once copied,
     * so the map must not be reused afterwards.
     */
    void storeHostDeviceSwitch(Map<String, Set<ModelKey>> deviceSwitchMap) throws Exception {
        String managerId = dvs.getManagerId();
        for (String hostId : deviceSwitchMap.keySet()) {
            // The host GUID is built from host moref and manager id, matching the GUIDs getDl2s
            // uses for the device switch reference.
            DeviceSwitch ds = getOrCreateHostDeviceSwitch(
                    CommonUtils.getObjectGuid(hostId, managerId), customerId);
            logger.info("key: {} => no. of refs: {}", hostId, deviceSwitchMap.get(hostId).size());
            for (ModelKey mk : deviceSwitchMap.get(hostId)) {
                ds.addDeviceL2Switch(new Reference(mk));
            }
            // Setting a value for an existing key is not a structural change, so it does not
            // disturb the ongoing keySet iteration.
            deviceSwitchMap.put(hostId, null);
            storeAsync(Arrays.asList(ds));
        }
        batchOperation.complete();
    }

    /**
     * Builds per-host objects for newly added portgroups and merges their device L2 switch keys
     * into deviceSwitchMap. Uplink and VTEP underlay ports are derived for every current host
     * before the loop, so VLAN and VXLAN switches can be linked to them as they are created.
     */
    void handleDVPGsAddedInternal(Set<ModelKey> addedDVPGMKs,
                                  Iterable<DistributedVirtualPortgroupData> dvpgs, Map<String, Set<ModelKey>> deviceSwitchMap) throws Exception {
        String managerId = dvs.getManagerId();
        Multimap<String, DVPort> pgKeyToPorts = Multimaps.index(dvs.getPortList(), port -> port.getPgKey());
        Collection<String> hosts = dvs.getHostList().stream().map(ManagedObjectReferenceDO::getVal)
                .collect(Collectors.toSet());
        Set<PGData> pgDataSet = getPGDataSet(pgKeyToPorts, dvpgs, hosts);

        Set<PGData> vtepPGDataSet = pgDataSet.stream().filter(pgData1 -> pgData1.pgType == PGData.PGType.VTEP).collect(
                Collectors.toSet());
        Set<PGData> uplinkPGDataSet = pgDataSet.stream().filter(pgData1 -> pgData1.pgType ==
                PGData.PGType.UPLINK).collect(Collectors.toSet());

        // Pre-fills an empty set for every current host, because the lambdas below call get(k).add
        // without a null check. Entries the caller already had are kept.
        for (String hostId : hosts) {
            if (null == deviceSwitchMap.get(hostId)) {
                deviceSwitchMap.put(hostId, new HashSet<ModelKey>());
            }
        }

        //Also deploying VDS uplinks & vtep uplinks upfront
        Multimap<ModelKey, SwitchPort> hostUplinks = getDVPGHostUplinks(managerId, uplinkPGDataSet, hosts);

        Multimap<ModelKey, SwitchPort> hostVtepSPs = getDVPGHostUplinks(managerId, vtepPGDataSet, hosts);

        for(ModelKey dvpgMK : addedDVPGMKs) {
            DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData)session.get(dvpgMK,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if(dvpg == null)
                continue;
            PGData pgData = getPgData(pgKeyToPorts.get(dvpg.getKey()), dvpg, hosts);
            // Rebuilt on every iteration from the same host list, so its content is identical each
            // pass.
            Map<ModelKey, String> hostsMap = getHostMKToMorMap(managerId, hosts);
            // NON_UPLINK_TRUNK has no case, so added multi-VLAN portgroups produce no objects
            // here.
            switch (pgData.pgType) {
                case UNSUPPORTED:
                case VLAN:
                case VXLAN:
                    // For example, adding one VLAN portgroup on a DVS with hosts h1 and h2 yields
                    // two device L2 switches, each linked to its host's DVS uplink ports. Their
                    // keys go into the h1 and h2 sets.
                    Map<String, VmwareHostDeviceL2Switch> dl2Added = processPGData(dvs.getMor().getVal(), managerId, pgData,
                            hostUplinks, hostVtepSPs, hostsMap);
                    dl2Added.keySet().stream().forEach(k -> deviceSwitchMap.get(k).add(toModelKey(dl2Added.get(k))));
                    break;
                case VTEP:
                    Map<String, VmwareHostDeviceL2Switch> dl2SVtepVlan = processPGData(dvs.getMor().getVal(),
                            managerId, pgData, hostUplinks, hostVtepSPs, hostsMap);
                    // A new VTEP portgroup adds underlay ports, so every existing VXLAN-backed
                    // switch on the DVS also gets this host's VTEP ports. Those switches are found
                    // by graph traversal over stored state.
                    Set<VmwareHostDeviceL2Switch> dl2Vxlan = getDeviceL2Switches(dvsCanonical.getModelKey(), PortgroupBackingNetworkType.VxLAN);
                    addUplinkToDeviceL2Switches(dl2Vxlan, hostVtepSPs);
                    dl2SVtepVlan.keySet().stream().forEach(k -> deviceSwitchMap.get(k).add(toModelKey(dl2SVtepVlan.get(k))));
                    store(dl2Vxlan);
                    break;
                case UPLINK:
                    // A new uplink portgroup adds pnic uplinks to every existing VLAN-backed
                    // switch on the DVS, matched by host.
                    Set<VmwareHostDeviceL2Switch> dl2sVlan = getDeviceL2Switches(dvsCanonical.getModelKey(), PortgroupBackingNetworkType.VLAN);
                    addUplinkToDeviceL2Switches(dl2sVlan, hostUplinks);
                    store(dl2sVlan);
                    break;
            }
        }
        //Store vds uplinks
        store(hostUplinks.values());

        //Store vtep uplinks
        store(hostVtepSPs.values());
    }

    /**
     * Applies a VTEP portgroup's port diff to the underlay ports of every VXLAN-backed switch on
     * the DVS. Added ports are created or refreshed and attached by host. Removed ports are only
     * looked up, never created; they are detached and get a delete SDM.
     */
    void handleVtepSPChanges(PortsDiff uplinkPortsDiff) throws Exception {
        Set<VmwareHostDeviceL2Switch> deviceL2Switches = getDeviceL2Switches(dvsCanonical.getModelKey(), PortgroupBackingNetworkType.VxLAN);

        Set<SwitchPort> addedSPs = uplinkPortsDiff.added.stream()
                .map(p -> getOrCreateUnderlaySwitchPort(p, dvs.getManagerId())).collect(Collectors.toSet());
        Set<ModelKey> addedSPsMKs = addedSPs.stream().map(BaseDataEntity::getModelKey).collect(Collectors.toSet());

        Set<SwitchPort> removedSPs = uplinkPortsDiff.removed.stream().map(p -> getUnderlaySwitchPort(p, dvs.getManagerId()))
                .filter(f -> f != null)
                .collect(Collectors.toSet());

        // The underlay GUID depends only on manager, host and nic key. A vmknic that left one port
        // and joined another is therefore in both lists, and excluding it here keeps it from being
        // detached and deleted.
        Set<SwitchPort> removedSPsMinusAddedSPs = removedSPs.stream().filter(switchPort -> !addedSPsMKs.contains(switchPort.getModelKey())).collect
                (Collectors.toSet());

        // Both multimaps are keyed by the port's device, which is the host reference set on
        // creation. This matches the host key addUplinkToDeviceL2Switches reads from each switch.
        removeUplinkFromDeviceL2Switches(deviceL2Switches, Multimaps.index(removedSPsMinusAddedSPs.iterator(),
                sp -> sp.getDevice().getModelKey()));
        addUplinkToDeviceL2Switches(deviceL2Switches, Multimaps.index(addedSPs.iterator(), sp ->
                sp.getDevice().getModelKey()));
        store(addedSPs);
        store(deviceL2Switches);
        sdms.addAll(removedSPsMinusAddedSPs.stream()
                .map(sp -> inventoryUtils.generateDeleteSDM(sp.getModelKey(), this.getClass().getSimpleName()))
                .collect(Collectors.toSet()));
    }

    /**
     * Same shape as handleVtepSPChanges, but for pnic uplinks of VLAN-backed switches. The removed
     * pnic ports are stored after detaching rather than deleted, because the physical nic still
     * belongs to the host.
     */
    void handlePnicPortChanges(PortsDiff uplinkPortsDiff) throws Exception {
        Set<VmwareHostDeviceL2Switch> deviceL2Switches = getDeviceL2Switches(dvsCanonical.getModelKey(), PortgroupBackingNetworkType.VLAN);

        Set<SwitchPort> addedSPs = uplinkPortsDiff.added.stream()
                .map(p -> getOrCreatePnicSwitchPort(p, dvs.getManagerId())).collect(Collectors.toSet());
        Set<ModelKey> addedSPsMKs = addedSPs.stream().map(p -> p.getModelKey()).collect(Collectors.toSet());

        // getSwitchPort only looks up, so a removed port with no stored switch port yields null
        // and is filtered out.
        Set<SwitchPort> removedSPs = uplinkPortsDiff.removed.stream().map(p -> getSwitchPort(p, dvs.getManagerId()))
                .filter(f -> f != null)
                .collect(Collectors.toSet());
        Set<SwitchPort> removedSPsMinusAddedSPs = removedSPs.stream().filter(switchPort -> !addedSPsMKs.contains(switchPort.getModelKey())).collect
                (Collectors.toSet());

        removeUplinkFromDeviceL2Switches(deviceL2Switches, Multimaps.index(removedSPsMinusAddedSPs.iterator(),
                sp -> sp.getDevice().getModelKey()));
        addUplinkToDeviceL2Switches(deviceL2Switches, Multimaps.index(addedSPs.iterator(), sp ->
                sp.getDevice().getModelKey()));
        store(addedSPs);
        // Stored after addedSPs. The exclusion above keeps a stale instance of a re-added port
        // from overwriting the updated one.
        store(removedSPsMinusAddedSPs);
        store(deviceL2Switches);
    }

    /**
     * Moves vnic and vmknic connectees between this portgroup and its per-host switch port groups.
     * Removed ports are applied before added ones, so a nic reported in both ends up present. Port
     * groups are cached by GUID in spgsToUpdate, so several ports on one host mutate one instance,
     * which is stored once at the end.
     */
    void handleVnicVmknicPortsChanges(DistributedVirtualPortgroupData dvpg, PortsDiff portsDiff) throws Exception {
        Map<String, SwitchPortGroup> spgsToUpdate = new HashMap<>();

        for(DVPort dvPort : portsDiff.removed) {
            updateSPGPortConnectee(portsDiff.pgKey, spgsToUpdate, dvPort, false);
            // A connectee that is neither a vmknic nor a VM vnic yields null, and both update
            // helpers then return without change.
            Reference nicRef = getConnecteeNicRef(dvs.getManagerId(), dvPort.getConnectee());
            updateDVPGConnectee(nicRef, dvpg,  false);
        }

        for(DVPort dvPort : portsDiff.added) {
            updateSPGPortConnectee(portsDiff.pgKey, spgsToUpdate, dvPort, true);
            Reference nicRef = getConnecteeNicRef(dvs.getManagerId(), dvPort.getConnectee());
            updateDVPGConnectee(nicRef, dvpg,  true);
        }
        store(spgsToUpdate.values());
        store(Sets.newHashSet(dvpg));
    }

    /**
     * The portKey parameter receives the portgroup key. Together with the port's proxy host it
     * forms the switch port group GUID, the same one getDl2s creates. A port group that is neither
     * cached nor stored is silently skipped.
     */
    private void updateSPGPortConnectee(String portKey, Map<String, SwitchPortGroup> spgsToUpdate, DVPort dvPort, boolean add) throws Exception {
        String host = dvPort.getProxyHost().getVal();
        String spgGuid = getSwitchPortGroupGuid(dvs.getManagerId(), host, appendPortKeyPrefix(portKey));
        SwitchPortGroup spg = spgsToUpdate.get(spgGuid);
        if(spg == null) {
            spg = (SwitchPortGroup)sessionUtils.get(customerId, spgGuid,
                    ObjectType.SWITCH_PORT_GROUP, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        if (spg != null) {
            Reference nicRef = getConnecteeNicRef(dvs.getManagerId(), dvPort.getConnectee());
            updateSPGConnectee(nicRef, spg, add);
            spgsToUpdate.put(spgGuid, spg);
        }
    }

    /**
     * Runs the host-add build and merges its per-host device L2 switch keys into an existing map.
     * A set is added to the existing one for the host, or put as is when the host is new.
     */
    private void handleDVSAddHosts(Iterable<DistributedVirtualPortgroupData> dvpgs, Collection<String> hosts,
                                   Map<String, Set<ModelKey>> deviceSwitchMap) throws Exception {
        Map<String, Set<ModelKey>> deviceModelKeysMap = handleDVSAddHostsInternal(dvpgs, hosts);
        for (String hostId : deviceModelKeysMap.keySet()) {
            if (deviceSwitchMap.containsKey(hostId)) {
                deviceSwitchMap.get(hostId).addAll(deviceModelKeysMap.get(hostId));
            } else {
                deviceSwitchMap.put(hostId, deviceModelKeysMap.get(hostId));
            }
        }
    }

    /**
     * Used on create. It builds all per-host objects for the given hosts and immediately stores
     * their device switches.
     */
    private void handleDVSAddHostsAndStore(Iterable<DistributedVirtualPortgroupData> dvpgs, Collection<String> hosts)
            throws Exception {
        Map<String, Set<ModelKey>> deviceModelKeysMap = handleDVSAddHostsInternal(dvpgs, hosts);
        storeHostDeviceSwitch(deviceModelKeysMap);
    }

    /**
     * Core per-host build. It filters ports with VALID_PORT_PREDICATE, classifies each portgroup,
     * derives uplink and VTEP underlay switch ports, then runs processPGData for VLAN, VXLAN, VTEP
     * and unsupported portgroups. Uplink and multi-VLAN portgroups are only counted; the uplink
     * ones feed the uplink ports instead. It returns host moref to device L2 switch model keys,
     * with an entry for every host even when no switch was made.
     */
    private Map<String, Set<ModelKey>> handleDVSAddHostsInternal(Iterable<DistributedVirtualPortgroupData> dvpgs,
                                                                 Collection<String> hosts) throws Exception {
        String dvsMor = dvs.getMor().getVal();
        String managerId = dvs.getManagerId();

        Map<String, Set<ModelKey>> deviceModelKeysMap = new HashMap<>();

        Multimap<String, DVPort> pgKeyToPorts = Multimaps.index(dvs.getPortList().stream().filter(VALID_PORT_PREDICATE).collect(Collectors.toSet()), port -> port.getPgKey());
        Set<PGData> pgDataSet = getPGDataSet(pgKeyToPorts, dvpgs, hosts);

        Set<PGData> vlanPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType == PGData.PGType.VLAN).collect(
                Collectors.toSet());
        Set<PGData> vxlanPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType == PGData.PGType.VXLAN).collect
                (Collectors.toSet());
        Set<PGData> vtepPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType == PGData.PGType.VTEP).collect(
                Collectors.toSet());
        Set<PGData> uplinkPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType ==
                PGData.PGType.UPLINK).collect(Collectors.toSet());
        Set<PGData> multiVlanPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType ==
                PGData.PGType.NON_UPLINK_TRUNK).collect(Collectors.toSet());
        Set<PGData> unsupportedPGDataSet = pgDataSet.stream().filter(pgData -> pgData.pgType ==
                PGData.PGType.UNSUPPORTED).collect(Collectors.toSet());

        logger.info("dvs {} , vlanPGs = {}, vxlanPGs = {} , vtepPGs = {} , uplinkPGs = {}, multiVlanPGs = {}, unsupportedPGs = {}"
                , dvsMor, vlanPGDataSet.size(), vxlanPGDataSet.size(), vtepPGDataSet.size(),
                uplinkPGDataSet.size(), multiVlanPGDataSet.size(), unsupportedPGDataSet.size());

        // Built before any portgroup is processed, because processPGData links each new switch to
        // these ports by host key.
        Multimap<ModelKey, SwitchPort> hostUplinks = getDVPGHostUplinks(managerId, uplinkPGDataSet, hosts);

        Multimap<ModelKey, SwitchPort> hostVtepSPs = getDVPGHostUplinks(managerId, vtepPGDataSet, hosts);
        Map<ModelKey, String> hostsMap = getHostMKToMorMap(managerId, hosts);
        // Keyed by the map's values, which are the host morefs, so every given host gets an empty
        // set that the lambdas below can add to.
        for (String hostId : hostsMap.values()) {
            if (null == deviceModelKeysMap.get(hostId)) {
                deviceModelKeysMap.put(hostId, new HashSet<ModelKey>());
            }
        }
        logger.info("Size of hostsMap is {}", hostsMap.size());
        for (PGData portgroup : vlanPGDataSet) {
            Map<String, VmwareHostDeviceL2Switch> dl2 = processPGData(dvsMor, managerId, portgroup, hostUplinks,
                    hostVtepSPs, hostsMap);
            dl2.keySet().stream().forEach(k -> deviceModelKeysMap.get(k).add(toModelKey(dl2.get(k))));
        }

        for (PGData portgroup : vxlanPGDataSet) {
            Map<String, VmwareHostDeviceL2Switch> dl2 = processPGData(dvsMor, managerId, portgroup, hostUplinks,
                    hostVtepSPs, hostsMap);
            dl2.keySet().stream().forEach(k -> deviceModelKeysMap.get(k).add(toModelKey(dl2.get(k))));
        }

        for (PGData portgroup : vtepPGDataSet) {
            Map<String, VmwareHostDeviceL2Switch> dl2 = processPGData(dvsMor, managerId, portgroup, hostUplinks,
                    hostVtepSPs, hostsMap);
            dl2.keySet().stream().forEach(k -> deviceModelKeysMap.get(k).add(toModelKey(dl2.get(k))));
        }

        for (PGData portgroup : unsupportedPGDataSet) {
            Map<String, VmwareHostDeviceL2Switch> dl2 = processPGData(dvsMor, managerId, portgroup, hostUplinks,
                    hostVtepSPs, hostsMap);
            dl2.keySet().stream().forEach(k -> deviceModelKeysMap.get(k).add(toModelKey(dl2.get(k))));
        }

        logger.info("No of objects in hostUplinks:{}, hostVtepSPs:{}, deviceSwitchMap:{}"
                , hostUplinks.size(), hostVtepSPs.size(), deviceModelKeysMap.size());

        // Uplink and underlay ports are queued only after all portgroups linked them, so the
        // stored copies carry their device L2 switch back references.
        storeAsync(hostUplinks.values());
        storeAsync(hostVtepSPs.values());

        batchOperation.complete();

        return deviceModelKeysMap;
    }

    /**
     * Returns a new ModelKey with the same customer id, object type and object id and the last
     * constructor flag set to false. This key, not the entity's own instance, is what gets
     * recorded per host.
     */
    private ModelKey toModelKey(VmwareHostDeviceL2Switch dl2s) {
        ModelKey mk = dl2s.getModelKey();
        return new ModelKey(mk.getCustomerId(), mk.getObjectType(), mk.getObjectId(), false);
    }

    /**
     * Collects the device L2 switches of every portgroup of the given DVS whose backing network
     * type equals networkType. It reads them through the model graph, so only stored state is
     * seen.
     */
    private Set<VmwareHostDeviceL2Switch> getDeviceL2Switches(ModelKey dvsMK,
                                                              PortgroupBackingNetworkType networkType) {
        Set<VmwareHostDeviceL2Switch> deviceL2Switches = new HashSet<>();

        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph).start(dvsMK.getKey())
                .rel("dvpgs")
                .filterFunction(vertex ->
                {
                    DistributedVirtualPortgroupData d = ((DistributedVirtualPortgroupData) ((Vertex) vertex).getRawElement());
                    return (d.getPortgroupBackingNetworkType() == networkType);
                })
                .rel("deviceL2Switches")
                .build();

        while (processor.hasNext()) {
            deviceL2Switches.add((VmwareHostDeviceL2Switch) processor.next().getRawElement());
        }
        return deviceL2Switches;
    }

    /**
     * Links every device L2 switch to every uplink port of the same host, in both directions. Each
     * port becomes a switch port base and an uplink port of the switch, and the switch is added to
     * the port's device L2 switches. Nothing is stored here. A host missing from hostUplinks gets
     * Guava's empty collection, so its switches are left unchanged.
     */
    private void addUplinkToDeviceL2Switches(Iterable<VmwareHostDeviceL2Switch> deviceL2Switches,
                                             Multimap<ModelKey, SwitchPort> hostUplinks) throws Exception {
        Multimap<ModelKey, VmwareHostDeviceL2Switch> hostToDL2SMap = Multimaps.index(deviceL2Switches,
                dl2s -> dl2s.getHost().getModelKey());

        for (ModelKey host : hostToDL2SMap.keys()) {
            Collection<VmwareHostDeviceL2Switch> hostDl2Ses = hostToDL2SMap.get(host);
            Collection<SwitchPort> uplinkSPs = hostUplinks.get(host);

            for (VmwareHostDeviceL2Switch dl2s : hostDl2Ses) {
                for (SwitchPort sp : uplinkSPs) {
                    dl2s.addSwitchPortBase(Reference.createCanonicalRef(sp));
                    dl2s.addUplinkPort(Reference.createCanonicalRef(sp));
                    sp.addDeviceL2Switch(Reference.createCanonicalRef(dl2s));
                }
            }
        }
    }

    /**
     * Inverse of addUplinkToDeviceL2Switches. It removes the same three links for each switch and
     * port pair on one host. Checked exceptions are rethrown unchecked, so callers declare none
     * for it.
     */
    private void removeUplinkFromDeviceL2Switches(Iterable<VmwareHostDeviceL2Switch> deviceL2Switches,
                                                  Multimap<ModelKey, SwitchPort> hostUplinks) {
        try {
            Multimap<ModelKey, VmwareHostDeviceL2Switch> hostToDL2SMap = Multimaps.index(deviceL2Switches,
                    dl2s -> dl2s.getHost().getModelKey());

            for (ModelKey host : hostToDL2SMap.keys()) {
                Collection<VmwareHostDeviceL2Switch> hostDl2Ses = hostToDL2SMap.get(host);
                Collection<SwitchPort> uplinkSPs = hostUplinks.get(host);

                for (VmwareHostDeviceL2Switch dl2s : hostDl2Ses) {
                    for (SwitchPort sp : uplinkSPs) {
                        dl2s.removeSwitchPortBase(Reference.createCanonicalRef(sp));
                        dl2s.removeUplinkPort(Reference.createCanonicalRef(sp));
                        sp.removeDeviceL2Switch(Reference.createCanonicalRef(dl2s));
                    }
                }
            }
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Maps each host's model key to its moref. Collectors.toMap throws if two morefs resolve to
     * the same model key.
     */
    private Map<ModelKey, String> getHostMKToMorMap(String managerId, Collection<String> hosts) {
        return hosts.stream().collect(Collectors.toMap(
                        h -> sessionUtils.createRef(customerId, getObjectGuid(h, managerId),
                                ObjectType.HOST).getModelKey(),
                        Function.identity())
        );
    }

    /**
     * For each portgroup in the set and each host, it turns the host's ports into switch ports
     * keyed by host model key. A connectee whose nic type matches PNIC, ignoring case, gives a
     * pnic switch port; any other gives an underlay switch port. The ports are returned unstored.
     */
    private Multimap<ModelKey, SwitchPort> getDVPGHostUplinks(String managerId, Set<PGData> uplinkPGDataSet,
                                                              Collection<String> hosts) throws Exception {
        Multimap<ModelKey, SwitchPort> hostUplinkPnics = HashMultimap.create();
        for (PGData pgData : uplinkPGDataSet) {
            for (String hostMor : hosts) {
                ModelKey hostMK = sessionUtils.createRef(customerId, getObjectGuid(hostMor, managerId),
                        ObjectType.HOST).getModelKey();
                // Multimap.get returns an empty collection for a host with no ports on this
                // portgroup, so the inner loop simply does nothing.
                Collection<DVPort> ports = pgData.hostPorts.get(hostMor);
                for (DVPort p : ports) {
                    Connectee conn = p.getConnectee();
                    if (DistributedVirtualSwitchPortConnecteeConnecteeType.PNIC.value().equalsIgnoreCase(conn.getNicType())) {
                        hostUplinkPnics.put(hostMK, getOrCreatePnicSwitchPort(p, managerId));
                    } else {
                        hostUplinkPnics.put(hostMK, getOrCreateUnderlaySwitchPort(p, managerId));
                    }
                }
            }
        }
        return hostUplinkPnics;
    }


    /**
     * Creates or refreshes, for one portgroup, a device L2 switch and a switch port group on every
     * host, in parallel tasks. It then records their nic connectees on the portgroup, attaches
     * uplinks by type, and stores everything. It returns host moref to device L2 switch, or an
     * empty map when the portgroup entity is missing.
     */
    private Map<String, VmwareHostDeviceL2Switch> processPGData(String dvsMoref, String managerId, PGData portgroup,
                                                                Multimap<ModelKey, SwitchPort> hostUplinks,
                                                                Multimap<ModelKey, SwitchPort> hostVtepSPs,
                                                                Map<ModelKey, String> hosts) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        // Concurrent maps, because the per-host tasks submitted below write into them from
        // executor threads.
        Map<String, VmwareHostDeviceL2Switch> deviceL2Switches = new ConcurrentHashMap<>();
        Map<String, SwitchPortGroup> spgs = new ConcurrentHashMap<>();

        ModelKey dvsModelKey = sessionUtils.getModelKey(customerId, getObjectGuid(dvsMoref, managerId), ObjectType.DVS);
        DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) session.get(portgroup.pgModelKey,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (dvpg == null) {
            logger.warn("DVPG not present for key {}", portgroup.pgModelKey);
            return deviceL2Switches;
        }

        Map<VmwareHostDeviceL2Switch, List<Reference>> dl2sDvpsMap = new ConcurrentHashMap<>();

        for (ModelKey hostMK : hosts.keySet()) {
            String hostId = hosts.get(hostMK);
            batchOperation.submit(() -> {
                try {
                    getDl2s(hostId, hostMK, dvsMoref, managerId, portgroup, dvsModelKey, spgs, dl2sDvpsMap, deviceL2Switches);
                } catch (Exception e) {
                    throw new RuntimeException("Exception while storing objects", e);
                }
            });
        }
        // The shared maps are read only after this call. Reading them earlier could miss entries
        // the per-host tasks are still writing.
        batchOperation.complete();

        // Portgroup connectees are added on this thread after the tasks finish, so the single dvpg
        // instance is never mutated concurrently.
        for (List<Reference> nicRefs : dl2sDvpsMap.values()) {
            for (Reference nic : nicRefs) {
                updateDVPGConnectee(nic, dvpg, true);
            }
        }

        // VLAN, VTEP and unsupported portgroups ride on the DVS uplink pnics, while VXLAN
        // portgroups ride on the VTEP underlay ports. Multi-VLAN and uplink portgroups get no
        // uplinks here.
        if (portgroup.pgType == PGData.PGType.VLAN || portgroup.pgType == PGData.PGType.VTEP || portgroup.pgType ==
                PGData.PGType.UNSUPPORTED) {
            addUplinkToDeviceL2Switches(deviceL2Switches.values(), hostUplinks);
        } else if (portgroup.pgType == PGData.PGType.VXLAN) {
            addUplinkToDeviceL2Switches(deviceL2Switches.values(), hostVtepSPs);
        }
        deviceL2Switches.values().stream().forEach(dl2s -> dvpg.addDeviceL2Switch(Reference.createCanonicalRef(dl2s)));

        storeAsync(Sets.newHashSet(dvpg));
        storeAsync(deviceL2Switches.values());
        storeAsync(spgs.values());
        batchOperation.complete();

        logger.info("Time taken for dvpg {} , dvs {} is {} ms", dvpg.getModelKey(), dvsModelKey, sw
                .elapsed(TimeUnit.MILLISECONDS));

        return deviceL2Switches;
    }


    /**
     * Per-host task body. It gets or creates the device L2 switch, whose GUID comes from DVS
     * moref, prefixed portgroup key, host and manager, and the matching switch port group. It
     * links the two and rebuilds the group's connectees and VLANs from this host's ports. Results
     * go into the shared concurrent maps.
     */
    private void getDl2s(String hostId, ModelKey hostMK, String dvsMoref, String managerId, PGData portgroup,
                         ModelKey dvsModelKey, Map<String, SwitchPortGroup> spgs,
                         Map<VmwareHostDeviceL2Switch, List<Reference>> dl2sDvpsMap, Map<String, VmwareHostDeviceL2Switch> deviceL2Switches)
            throws Exception {
        String dl2SwitchGuid = getDeviceL2SwitchObjectGUID(dvsMoref, appendPortKeyPrefix(portgroup.pgKey), hostId,
                managerId);
        VmwareHostDeviceL2Switch dl2s = (VmwareHostDeviceL2Switch) sessionUtils.getOrCreateObject(customerId,
                dl2SwitchGuid,
                ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH,
                BaseCoreEntity.PropertyName._canonical.name());
        dl2s.setHost(new Reference(hostMK));
        dl2s.setDistributedVirtualPortgroup(new Reference(portgroup.pgModelKey));
        dl2s.setDistributedVirtualSwitch(new Reference(dvsModelKey));
        // For a DVS named DSwitch, portgroup key dvportgroup-10 and host host-5 the name is
        // DSwitch-[dvportgroup-10]-[host-5]. Note the raw key here, while the GUIDs and the port
        // group name use the prefixed key.
        dl2s.setName(String.format("%s-[%s]-[%s]", dvsCanonical.getName(), portgroup.pgKey, hostId));
        Reference deviceSwitch = sessionUtils.createRef(customerId, getDeviceSwitchObjectGUID(getObjectGuid(hostId,
                managerId)),
                ObjectType.VMWARE_HOST_DEVICE_SWITCH);
        dl2s.setDeviceSwitch(deviceSwitch);
        if (portgroup.pgType == PGData.PGType.VXLAN) {
            dl2s.setType(SwitchType.VMWARE_SWITCH_LOGICAL_SWITCH);
        } else {
            dl2s.setType(SwitchType.VMWARE_SWITCH_DVS);
        }
        // A newly created object can come back without a model key, so one is derived from its
        // GUID before references to it are made.
        if (dl2s.getModelKey() == null) {
            dl2s.setModelKey(sessionUtils.createRef(customerId, dl2SwitchGuid, ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH)
                    .getModelKey());
        }

        String spgGuid = getSwitchPortGroupGuid(managerId, hostId, appendPortKeyPrefix(portgroup.pgKey));
        SwitchPortGroup spg = (SwitchPortGroup) sessionUtils.getOrCreateObject(customerId, spgGuid,
                ObjectType.SWITCH_PORT_GROUP,
                BaseCoreEntity.PropertyName._canonical.name());
        spg.setName(appendPortKeyPrefix(portgroup.pgKey));
        if (spg.getModelKey() == null) {
            spg.setModelKey(sessionUtils.createRef(customerId, spgGuid, ObjectType.SWITCH_PORT_GROUP).getModelKey());
        }
        spg.addDeviceL2Switch(new Reference(dl2s.getModelKey()));
        dl2s.addSwitchPortBase(new Reference(spg.getModelKey()));
        // Connectees are cleared and rebuilt from the current ports, so nics that left the
        // portgroup on this host drop out of the stored port group.
        spg.setVnics(null);
        spg.setVmknics(null);

        Collection<DVPort> dvPorts = portgroup.hostPorts.get(hostId);
        List<Reference> references = new ArrayList<>();
        for (DVPort port : dvPorts) {
            Connectee connectee = port.getConnectee();
            if (connectee != null) {
                Reference nicRef = getConnecteeNicRef(managerId, connectee);
                if (nicRef != null) {
                    updateSPGConnectee(nicRef, spg, true);
                    references.add(nicRef);
                }
            }
        }

        // VLANs are overwritten from the portgroup's VLAN set, replacing whatever the stored port
        // group held.
        spg.setVlans(portgroup.vlans.stream()
                .map(v -> com.pelvanix.model.core.Vlan.create(v.getStart(), v.getEnd()))
                .collect(Collectors.toSet()));

        spgs.put(spgGuid, spg);
        // Only switches with at least one vnic or vmknic connectee are recorded, since the map is
        // used only to add those nics to the portgroup.
        if (!references.isEmpty()) {
            dl2sDvpsMap.put(dl2s, references);
        }
        deviceL2Switches.put(hostId, dl2s);
    }

    /**
     * Synchronous store, one entity at a time on the calling thread, under the canonical property.
     */
    void store(Iterable<? extends BaseDataEntity> entities) throws Exception {
        for (BaseDataEntity entity : entities) {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, debugContext);
        }
    }

    /**
     * Queues one store task per entity on the shared batch. Callers must call
     * batchOperation.complete() afterwards, as every caller here does.
     */
    public void storeAsync(Iterable<? extends BaseDataEntity> entities) {
        for (BaseDataEntity entity : entities) {
            batchOperation.submit(() -> {
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, debugContext);
            });
        }
    }

    /**
     * Builds a reference to the vnic or vmknic on a port from the connected entity's GUID and the
     * nic key. Only the exact, case-sensitive types HOST_VMK_VNIC and VM_VNIC qualify; every other
     * type, such as a pnic, returns null.
     */
    private Reference getConnecteeNicRef(String managerId, Connectee connectee) {
        String nicType = connectee.getNicType();
        String nicKey = connectee.getNicKey();
        ManagedObjectReferenceDO connEntity = connectee.getConnectedEntity();
        String nicGuid = getServerNetworkInterfaceObjectGuid(getObjectGuid(connEntity.getVal(), managerId), nicKey);
        boolean isVmknic = nicType.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.HOST_VMK_VNIC.value());
        boolean isVnic = nicType.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.VM_VNIC.value());
        if (!isVmknic && !isVnic) {
            return null;
        }
        ObjectType ot = isVmknic ? ObjectType.VMKNIC : ObjectType.VNIC;
        return sessionUtils.createRef(customerId, nicGuid, ot);
    }

    /**
     * Adds or removes the nic on the switch port group, routing by the reference's object type:
     * VMKNIC goes to the vmknic set, anything else to the vnic set. It returns the collection's
     * result, or false for a null reference.
     */
    private boolean updateSPGConnectee(Reference nicRef, SwitchPortGroup spg, boolean add) {
        if (nicRef == null)
            return false;
        boolean isVmknic = nicRef.getModelKey().getObjectType() == ObjectType.VMKNIC.getNumber();
        if (nicRef != null) {
            if (add) {
                return isVmknic ? spg.addVmknic(nicRef) : spg.addVnic(nicRef);
            } else {
                return isVmknic ? spg.removeVmknic(nicRef) : spg.removeVnic(nicRef);
            }
        }
        return false;
    }

    /**
     * Same routing as updateSPGConnectee, applied to the portgroup entity itself.
     */
    private boolean updateDVPGConnectee(Reference nicRef, DistributedVirtualPortgroupData dvpg, boolean add) {
        if (nicRef == null)
            return false;
        boolean isVmknic = nicRef.getModelKey().getObjectType() == ObjectType.VMKNIC.getNumber();
        if (nicRef != null) {
            if (add) {
                return isVmknic ? dvpg.addVmknic(nicRef) : dvpg.addVnic(nicRef);
            } else {
                return isVmknic ? dvpg.removeVmknic(nicRef) : dvpg.removeVnic(nicRef);
            }
        }
        return false;
    }

    /**
     * One PGData per loaded portgroup, each carrying only the ports that belong to it.
     */
    private Set<PGData> getPGDataSet(Multimap<String, DVPort> pgKeyToPorts, Iterable<DistributedVirtualPortgroupData> dvpgs,
                                     Collection<String> hosts) {
        return StreamSupport.stream(dvpgs.spliterator(), false)
                .map(dvpg -> getPgData(pgKeyToPorts.get(dvpg.getKey()), dvpg, hosts))
                .collect(Collectors.toSet());
    }

    /**
     * Copies identity and VLANs from the portgroup before calling setPgType, because its
     * multi-VLAN branch reads pgData.vlans. It then groups the ports by proxy host moref, keeping
     * only ports whose host is in the given list and that have a connectee and a state.
     */
    private PGData getPgData(Collection<DVPort> dvPorts, DistributedVirtualPortgroupData dvpg, Collection<String> hosts) {
        PGData pgData = new PGData();
        pgData.pgName = dvpg.getName();
        pgData.pgMoref = dvpg.getVendorId();
        pgData.pgKey = dvpg.getKey();
        pgData.pgModelKey = dvpg.getModelKey();
        pgData.vlans = dvpg.getVlans().stream()
                .map(vlan -> com.pelvanix.model.protobufs.Vlan.newBuilder()
                        .setStart(vlan.getStart()).setEnd(vlan.getEnd()).build())
                .collect(Collectors.toSet());
        pgData.setPgType(dvpg, pgData);
        pgData.hostPorts = Multimaps.index(dvPorts.stream()
                .filter(h -> h.hasProxyHost() && hosts.contains(h.getProxyHost().getVal()))
                .filter(p -> p.hasConnectee() && (p.getState() != null))
                .iterator(), port -> (port.getProxyHost().getVal()));
        return pgData;
    }

    /**
     * Gets or creates the underlay switch port for a VTEP vmknic, keyed by manager, host and nic
     * key, and overwrites its fields from the port. It also points the vmknic, when stored, back
     * at the port and stores that vmknic immediately. The port itself is returned unstored.
     * Checked exceptions are rethrown unchecked so the method can be used inside stream map calls.
     */
    private SwitchPort getOrCreateUnderlaySwitchPort(DVPort port, String managerId) {
        try {
            Connectee connectee = port.getConnectee();
            String hostId = port.getProxyHost().getVal();
            String switchPortGuid = getSwitchPortUnderlayGuid(managerId, hostId, connectee.getNicKey());
            SwitchPort sp = (SwitchPort) sessionUtils.getOrCreateObject(customerId, switchPortGuid,
                    ObjectType.SWITCH_PORT,
                    BaseCoreEntity.PropertyName._canonical.name());

            if (sp.getModelKey() == null) {
                sp.setModelKey(
                        sessionUtils.getOrCreateModelKey(customerId, switchPortGuid,
                                ObjectType.SWITCH_PORT));
            }
            sp.setObjectSubTypesEnum(new ObjectType[]{ObjectType.UNDERLAY});
            sp.setConnectionType(ISwitchPort.ConnectionType.UNDERLAY);
            sp.setConnected(true);
            sp.setUplink(true);
            // Some ports have no name, so the uplink name is set only when one is present and a
            // previous name is otherwise kept.
            if (NullOrEmpty.isFalse(port.getName())) {
                sp.setVdsUplinkName(port.getName());
            }
            sp.setName(connectee.getNicKey());
            sp.setPortKey(port.getKey());
            // The port's VLANs come from the port state's VLAN list, not from the portgroup.
            sp.setVlans(port.getState().getVlanList().stream()
                    .map(v -> com.pelvanix.model.core.Vlan.create(v.getStart(), v.getEnd()))
                    .collect(Collectors.toSet()));
            sp.setSwitchPortType(SwitchPortType.OTHER);

            String vmknicGuid = getServerNetworkInterfaceObjectGuid(getObjectGuid(connectee.getConnectedEntity().getVal
                    (), managerId), connectee.getNicKey());
            Reference vmknicRef = sessionUtils.createRef(customerId, vmknicGuid, ObjectType.VMKNIC);
            sp.setUnderlayVmknic(vmknicRef);
            //Connect vmknics and sp
            Vmknic vmknic = (Vmknic) sessionUtils.get(customerId, vmknicGuid, ObjectType.VMKNIC, BaseCoreEntity
                    .PropertyName._canonical.name()).get();
            if (null != vmknic) {
                vmknic.setUnderlaySwitchPort(Reference.createRef(sp.getModelKey(), null));
                session.store(customerId,
                        BaseCoreEntity.PropertyName._canonical.name(), vmknic, debugContext);
            }

            Reference hostRef = sessionUtils.createRef(customerId, getObjectGuid(hostId, managerId),
                    ObjectType.HOST);
            sp.setDevice(hostRef);

            return sp;
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Gets or creates the pnic switch port for a port, keyed by manager, host and nic key, and
     * sets its fields. Before overwriting, it diffs the stored values against the new ones and
     * queues a generic field-update SDM with the differences. The port is returned unstored.
     */
    private SwitchPort getOrCreatePnicSwitchPort(DVPort port, String managerId) {
        try {
            Connectee connectee = port.getConnectee();
            String hostId = port.getProxyHost().getVal();
            String switchPortGuid = getHostPnicSwitchPortGuid(managerId, hostId, connectee.getNicKey());
            SwitchPort sp = (SwitchPort) sessionUtils.getOrCreateObject(customerId, switchPortGuid,
                    ObjectType.SWITCH_PORT,
                    BaseCoreEntity.PropertyName._canonical.name());

            if (sp.getModelKey() == null) {
                sp.setModelKey(sessionUtils.getOrCreateModelKey(customerId, switchPortGuid, ObjectType.SWITCH_PORT));
            }

            Reference hostRef = sessionUtils.createRef(customerId, getObjectGuid(hostId, managerId),
                    ObjectType.HOST);

            Set<com.pelvanix.model.core.Vlan> vlans = port.getState().getVlanList().stream()
                    .map(v -> com.pelvanix.model.core.Vlan.create(v.getStart(), v.getEnd()))
                    .collect(Collectors.toSet());

            // Must run before the setters below: it compares the fields as stored, and calling it
            // after they are overwritten would find no differences.
            List<FieldUpdateData> fieldUpdateDataList = createFieldUpdateData(sp, port, vlans, hostRef);
            if (NullOrEmpty.isFalse(fieldUpdateDataList)) {
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(sp.getModelKey().getKey(), fieldUpdateDataList,
                        customerId, hostId, Clock.instance().getCurrentTimeMillis()));
            }
            sp.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PNIC});
            sp.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
            sp.setConnected(true);
            sp.setUplink(true);
            sp.setPortKey(port.getKey());
            sp.setSwitchPortType(SwitchPortType.PNIC);
            sp.setVlans(vlans);
            if(port != null && port.getState() != null && port.getState().getTrunkingMode())
                sp.setMode(SwitchPortMode.TRUNK);
            else
                sp.setMode(SwitchPortMode.OTHER);
            sp.setDevice(hostRef);

            //for some ports there is no name
            if (NullOrEmpty.isFalse(port.getName())) {
                sp.setVdsUplinkName(port.getName());
            }
            return sp;
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }

    }

    /**
     * Lists the pnic fields whose stored value differs from what getOrCreatePnicSwitchPort will
     * set. Each entry is ADD or OVERWRITE with the new value as strings. Any exception is logged
     * and the entries built so far are returned.
     */
    @VisibleForTesting
    List<FieldUpdateData> createFieldUpdateData(SwitchPort sp, DVPort port, Set<com.pelvanix.model.core.Vlan> vlans,
                                                Reference hostRef) {
        List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
        try {
            if (!sp.isUplink()) {
                logger.info("PNIC is not marked as uplink, creating additional SDM to update PNIC mk {}", sp
                        .getModelKey().getKey());
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, UPLINK_KEY,
                        Lists.newArrayList(Boolean.TRUE.toString())));
            }
            if (sp.getConnectionType() != ISwitchPort.ConnectionType.SWITCH) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, CONNECTION_TYPE_KEY,
                        Lists.newArrayList(ObjectType.SWITCH.name())));
            }
            if (!sp.isConnected()) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, CONNECTED_KEY,
                        Lists.newArrayList(Boolean.TRUE.toString())));
            }
            // Overwritten whenever the stored subtypes are empty or lack the code 1110.
            if (NullOrEmpty.isTrue(sp.getSubTypes()) ||
                    !sp.getSubTypes().contains(1110)) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, SUB_TYPES_KEY,
                        Lists.newArrayList(Integer.toString(1110))));
            }
            if (NullOrEmpty.isTrue(sp.getPortKey()) ||
                    !sp.getPortKey().equals(port.getKey())) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, PORT_KEY,
                        Lists.newArrayList(port.getKey())));
            }
            if (sp.getSwitchPortType() != SwitchPortType.PNIC) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, SWITCH_PORT_TYPE_KEY,
                        Lists.newArrayList(SwitchPortType.PNIC.getValue())));
            }
            // Only a stored set that is empty or misses one of the new VLANs triggers an
            // overwrite. For example, stored {10, 20} against new {10} produces no entry.
            if (NullOrEmpty.isTrue(sp.getVlans().isEmpty())
                    || !sp.getVlans().containsAll(vlans)) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, VLANS_KEY,
                        vlans.stream().map(v -> v.toString()).collect(Collectors.toList())));

            }
            // A null hostRef never triggers a device entry. Otherwise an entry is made when there
            // is no stored device or its model key differs.
            if (hostRef != null && (sp.getDevice() == null
                    || !sp.getDevice().getModelKey().equals(hostRef.getModelKey()))) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, DEVICE_KEY,
                        Lists.newArrayList(hostRef.getModelKey().getKey())));
            }

            if(sp.getMode() != getSwitchPortMode(port)) {
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, MODE_KEY,
                        Lists.newArrayList(getSwitchPortMode(port).name())));
            }
        } catch (Exception ex) {
            CommonUtils.logException(logger, ex, String.format("Exception while creating fieldUpdateData for pnic %s",
                    sp.getModelKey()), Collections.emptySet());
        }
        return fieldUpdateDataList;
    }

    /**
     * Returns TRUNK when the port state reports trunking mode and OTHER in every other case,
     * including a null port or state.
     */
    private SwitchPortMode getSwitchPortMode(DVPort port) {
        if(port != null && port.getState() != null && port.getState().getTrunkingMode())
            return SwitchPortMode.TRUNK;
        else
            return SwitchPortMode.OTHER;
    }

    /**
     * Lookup only. It uses the pnic GUID built from the port's proxy host and nic key and returns
     * null when no such switch port is stored.
     */
    private SwitchPort getSwitchPort(DVPort p, String managerId) {
        return getSwitchPort(getHostPnicSwitchPortGuid(managerId, p.getProxyHost().getVal(), p.getConnectee().getNicKey()));
    }

    /**
     * Lookup only. Returns null when the underlay switch port does not exist and never creates one.
     */
    private SwitchPort getUnderlaySwitchPort(DVPort p, String managerId) {
        return getSwitchPort(getSwitchPortUnderlayGuid(managerId, p.getProxyHost().getVal(), p.getConnectee().getNicKey()));
    }

    /**
     * Unchecked wrapper around the session lookup, so it can be called from stream lambdas.
     */
    private SwitchPort getSwitchPort(String switchPortGuid) {
        try {
            return (SwitchPort) sessionUtils.get(customerId, switchPortGuid,
                    ObjectType.SWITCH_PORT,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Returns the stored device switch for the host GUID, or a new unstored VmwareHostDeviceSwitch
     * named by its GUID and pointed at the host. The caller adds references and stores it.
     */
    protected DeviceSwitch getOrCreateHostDeviceSwitch(String hostGuid, int customerId) throws Exception {
        String deviceSwitchGuid = getDeviceSwitchObjectGUID(hostGuid);
        DeviceSwitch deviceSwitch = (DeviceSwitch) sessionUtils.get(customerId, deviceSwitchGuid,
                ObjectType.VMWARE_HOST_DEVICE_SWITCH,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (deviceSwitch == null) {
            deviceSwitch = new VmwareHostDeviceSwitch();
            deviceSwitch.setObjectGuid(deviceSwitchGuid);
            deviceSwitch.setName(deviceSwitch.getObjectGuid());
            Reference hostRef = sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST);
            deviceSwitch.setDevice(hostRef);
        }
        return deviceSwitch;
    }

    /**
     * The parameter named dvs is the canonical entity and shadows the wire-form field. Both
     * reference sets are rebuilt from scratch from the given portgroups, replacing the previous
     * sets, and the entity is stored synchronously.
     */
    public void populateUplinkAndVtepDVPGs(DistributedVirtualSwitchData dvs,
                                           Iterable<DistributedVirtualPortgroupData> allDvpgs) throws Exception {
        Set<Reference> uplinkDVPGs = Sets.newHashSet();
        Set<Reference> vtepDVPGs = Sets.newHashSet();

        for (DistributedVirtualPortgroupData dvpg : allDvpgs) {
            PGData pgData = new PGData();
            // A fresh PGData has an empty vlans set. That does not matter here, because only the
            // uplink and VTEP results are read and they depend on the uplink flag and the name.
            pgData.setPgType(dvpg, pgData);
            if (pgData.pgType == PGData.PGType.UPLINK) {
                uplinkDVPGs.add(Reference.createCanonicalRef(dvpg));
            } else if (pgData.pgType == PGData.PGType.VTEP) {
                vtepDVPGs.add(Reference.createCanonicalRef(dvpg));
            }
        }

        dvs.setUplinkDvpgs(uplinkDVPGs);
        dvs.setVtepDvpgs(vtepDVPGs);

        store(Sets.newHashSet(dvs));
    }

    /**
     * Same classification as setPgType, so an uplink-flagged portgroup counts as uplink even when
     * its name would mark it as VTEP.
     */
    public boolean isUplink(DistributedVirtualPortgroupData dvpg) {
        PGData pgData = new PGData();
        pgData.setPgType(dvpg, pgData);
        return pgData.pgType == PGData.PGType.UPLINK;
    }

    public boolean isVtep(DistributedVirtualPortgroupData dvpg) {
        PGData pgData = new PGData();
        pgData.setPgType(dvpg, pgData);
        return pgData.pgType == PGData.PGType.VTEP;
    }

    /**
     * Per-portgroup working data: identity, classification, VLANs and the portgroup's ports
     * grouped by proxy host moref. It is filled by getPgData.
     */
    private static class PGData {
        ModelKey pgModelKey;
        String pgName;
        PGType pgType;
        String pgMoref;
        String pgKey;
        Set<com.pelvanix.model.protobufs.Vlan> vlans = new HashSet<>();
        boolean trunkingMode;
        Multimap<String, DVPort> hostPorts = HashMultimap.create();

        enum PGType {
            VTEP,
            VXLAN,          //VirtualWire
            VLAN,           //Must have only 1 vlan
            UPLINK,         //Must be marked as Uplink Portgroup
            NON_UPLINK_TRUNK,            //Vlan range or multiple vlans
            UNSUPPORTED
        }

        /**
         * Checks in a fixed order, where the first match wins: uplink flag, VTEP name, virtual
         * wire moref, then VLANs. For example, a single VLAN 100-100 gives VLAN, 0-0 gives
         * UNSUPPORTED, 100-200 gives NON_UPLINK_TRUNK, and no VLANs gives UNSUPPORTED.
         */
        private void setPgType(DistributedVirtualPortgroupData dvpg, PGData pgData) {
            if (dvpg.isUplink()) {
                pgData.pgType = PGData.PGType.UPLINK;
                pgData.trunkingMode = true;
            } else if (VMwareModelUtils.isVTEP(dvpg.getName())) {
                pgData.pgType = PGData.PGType.VTEP;
            } else if (dvpg.getVirtualwireMoref() != null && VMwareModelUtils.isVirtualWire(dvpg.getVirtualwireMoref())) {
                pgData.pgType = PGData.PGType.VXLAN;
            } else if (dvpg.getVlans().size() == 1) {
                com.pelvanix.model.core.Vlan vlan = dvpg.getVlans().iterator().next();
                if (vlan.getStart() == vlan.getEnd()) {
                    // A single-ID VLAN is accepted only when its id is between 1 and 4096
                    // inclusive.
                    if(vlan.getStart() >= 1 && vlan.getStart() <= 4096) {
                        pgData.pgType = PGData.PGType.VLAN;
                    }
                    else {
                        pgData.pgType = PGData.PGType.UNSUPPORTED;
                    }
                }
                else
                    pgData.pgType = PGData.PGType.NON_UPLINK_TRUNK;
            } else if (pgData.vlans.size() > 1) {
                pgData.pgType = PGData.PGType.NON_UPLINK_TRUNK;
            } else {
                pgData.pgType = PGData.PGType.UNSUPPORTED;
            }
        }
    }
}
