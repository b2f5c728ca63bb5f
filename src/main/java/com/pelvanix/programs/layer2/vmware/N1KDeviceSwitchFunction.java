/*
 * Maps one N1K-backed distributed virtual switch onto per-host switch entities in the session
 * store and links them to each other. execute loads the switch's vendor record, its portgroups and
 * its member hosts' vendor records, then builds one device switch per host and one device L2
 * switch and switch port group per (host, non-uplink portgroup) pair. It then links portgroup
 * VLANs, host-filtered vnics and vmknics to each switch port group, and each host's uplink pnic
 * switch ports to that host's L2 switches. The private helpers read from the vendorObj field that
 * execute fills, so they only work after execute has loaded it. Everything touched is written back
 * at the end through saveObjects.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortGroup;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchHostMemberBacking;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchHostMemberPnicBacking;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchHostMemberPnicSpec;
import com.pelvanix.model.vmware.vcenter.HostProxySwitch;
import com.pelvanix.model.vmware.vcenter.HostSystem;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceSwitch;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class N1KDeviceSwitchFunction {

    /**
     * Shared static logger; every step logs progress or skipped cases here instead of throwing.
     */
    public static final Logger logger = LoggerFactory.getLogger(N1KDeviceSwitchFunction.class);

    /**
     * Store session used for every read, reference lookup and write.
     */
    private ISession session;

    /**
     * Input DVS entity; it is validated as N1K, stored back unchanged at the end, and used as the
     * target of each L2 switch's DVS reference.
     */
    private DistributedVirtualSwitchData dataObj;

    /**
     * Vendor-side DVS record, assigned in execute and read by getHostPnics and
     * fetchOrCreateDeviceL2Switches, so those must run after it is set.
     */
    private DVSwitch vendorObj;

    /**
     * Customer scope passed to every model-key lookup, reference creation and store call.
     */
    private int customerId;

    /**
     * Graph over the session with the program library schema, used by the vnic and vmknic host
     * filters to walk relations.
     */
    private final ModelGraph modelGraph;

    private final SessionUtils sessionUtils;


    /**
     * Only session, dataObj and customerId are kept; the graph and session helper are built over
     * the same session here.
     */
    public N1KDeviceSwitchFunction(ISession session, DistributedVirtualSwitchData dataObj, int customerId, ListeningExecutorService executor) {
        this.session = session;
        this.dataObj = dataObj;
        this.customerId = customerId;
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        this.sessionUtils = new SessionUtils(session);
    }

    /**
     * Runs the whole mapping once; the catch at its end logs and swallows checked exceptions and
     * rethrows runtime ones.
     */
    public void execute() {
        Stopwatch sw = Stopwatch.createStarted();
        logger.info("Processing N1K DVS {}", dataObj.getObjectGuid());

        // A switch with any other backing type is rejected before anything is read or written.
        if (!DvsBackingType.N1K.equals(dataObj.getDvsBackingType())) {
            logger.error("Not an N1K DVS {}", dataObj.getObjectGuid());
            return;
        }
        try {
            // The data model is used only to decide whether the host _vendor property read below
            // is indexed.
            DataModel modelFactory = DataModelFactory.createFromResources();
            // Vendor record is read as of the session init time, so later reads see the same
            // snapshot point.
            Optional<VendorWrapperObject> op = ConfigStoreUtils.retrieveVendorObject(session.getConfigStore(), dataObj.getModelKey(), VendorWrapperObject.class, session.getSessionInitTime());
            if (!op.isPresent()) {
                logger.error("Vendor Object absent {}", dataObj.getObjectGuid());
                return;
            }
            // The cast assumes the wrapper holds a DVS managed entity; a ClassCastException is a
            // runtime exception and escapes through the catch.
            vendorObj = ((DVSwitchManagedEntity) op.get().getVmware()).getDvs();

            String managerId = vendorObj.getManagerId();
            List<ModelKey> modelKeys = Lists.newArrayList();
            for (ManagedObjectReferenceDO mor : vendorObj.getPortgroupList()) {
                // Portgroups whose GUID has no model key yet return null and are simply left out
                // of the mapping.
                ModelKey modelKey = sessionUtils.getModelKey(customerId, VMwareModelUtils.getObjectGuid(mor.getVal(), vendorObj.getManagerId()), ObjectType.DVPG);
                if (modelKey != null) {
                    modelKeys.add(modelKey);
                }
            }

            List<ListenableFuture<DistributedVirtualPortgroupData>> futures = Lists.newArrayList();
            for (ModelKey modelKey : modelKeys) {
                // All portgroup reads are started before any is awaited, so they can run
                // concurrently.
                futures.add(session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()));
            }

            // successfulAsList turns a failed read into null instead of failing the whole list,
            // and removeNulls drops those, so a portgroup that cannot be read is skipped.
            Iterable<DistributedVirtualPortgroupData> portGroups = CommonUtils.removeNulls(Futures.successfulAsList(futures).get());

            // The three maps are keyed differently: device switches and host references by the raw
            // host key, switch references by device switch GUID.
            Map<String, VmwareHostDeviceSwitch> hostDeviceSwitchMap = new HashMap<>();
            Map<String, Reference> hostRefMap = new HashMap<>();
            Map<String, Reference> switchRefMap = new HashMap<>();

            Set<String> hostKeys = new HashSet<>();
            List<ListenableFuture<ConfigStore.ValueWithVersion<String>>> hostProps = new ArrayList<>();
            // One pass per member host both builds its device switch and starts the async read of
            // that host's vendor record.
            for (ManagedObjectReferenceDO host : vendorObj.getHostList()) {
                String key = host.getVal();
                hostKeys.add(key);
                String deviceSwitchGuid = VMwareModelUtils.getDeviceSwitchObjectGUID(VMwareModelUtils.getObjectGuid(key, managerId));
                // getOrCreateObject returns an existing or new entity; its GUID and name are then
                // reset to the derived device switch GUID every run.
                VmwareHostDeviceSwitch deviceSwitch = (VmwareHostDeviceSwitch) sessionUtils.getOrCreateObject(customerId, deviceSwitchGuid, ObjectType.VMWARE_HOST_DEVICE_SWITCH, BaseCoreEntity.PropertyName._canonical.name());
                deviceSwitch.setObjectGuid(deviceSwitchGuid);
                deviceSwitch.setName(deviceSwitch.getObjectGuid());
                Reference deviceSwitchRef = ProgramUtils.createRef(session.getConfigStore(), customerId, deviceSwitch.getObjectGuid(), "com.pelvanix.model.core.VmwareHostDeviceSwitch.config","_canonical");
                switchRefMap.put(deviceSwitch.getObjectGuid(), deviceSwitchRef);
                logger.info("## Device Switch {}", deviceSwitch.getObjectGuid());
                Reference hostRef = ProgramUtils.createRef(session.getConfigStore(), customerId, VMwareModelUtils.getObjectGuid(key, managerId), HostData.ENTITY_TYPE, "_canonical");
                hostRefMap.put(key, hostRef);
                // The device switch points at its host entity.
                deviceSwitch.setDevice(hostRef);
                hostDeviceSwitchMap.put(key, deviceSwitch);

                ModelKey hostKey = hostRef.getModelKey();
                // Reads the host's _vendor property at session init time; the futures are resolved
                // together in fetchVendorHosts.
                ListenableFuture<ConfigStore.ValueWithVersion<String>> hostProp = session.getConfigStore().getPropertyWithVersionAt(ConfigKey.parseSerializedKey(hostKey.getKey()),
                        "_vendor", session.getSessionInitTime(),
                        modelFactory.isIndexable(ObjectType.HOST, "_vendor") ? ConfigStore.Indexable.INDEX : ConfigStore.Indexable.NOINDEX);
                hostProps.add(hostProp);


            }

            // Hosts whose vendor record is missing or failed to read are absent from this map, so
            // they contribute no uplink portgroups and no uplink pnics.
            Map<String, HostSystem> vendorHostMap = fetchVendorHosts(hostProps);
            Set<String> uplinkPortGroups = getUplinkPortgroups(vendorHostMap.values(), vendorObj);
            Map<String, List<String>> hostUplinkPnics = new HashMap<>();
            for (HostSystem hostSystem : vendorHostMap.values()) {
                // Each call yields at most one entry, keyed by that host's MOR value, so putAll
                // merges per-host pnic GUID lists without overlap.
                Map<String, List<String>> map = getHostPnics(hostSystem, vendorObj);
                hostUplinkPnics.putAll(map);
            }


            Set<String> dvpgKeys = new HashSet<>();
            Map<String, DistributedVirtualPortgroupData> portgroupMap = new HashMap<>();
            // Uplink portgroups get no L2 switches but still go into portgroupMap, so they are
            // saved with the emptied L2 switch set.
            for (DistributedVirtualPortgroupData portGroup : portGroups) {
                if (!uplinkPortGroups.contains(portGroup.getVendorId())) {
                    dvpgKeys.add(portGroup.getVendorId());
                } else {
                    logger.info("We do not create Device L2 Switch for Uplink PG {}", portGroup.getVendorId());
                }
                portgroupMap.put(portGroup.getVendorId(), portGroup);
                // Clearing the L2 switch set means the links are rebuilt from scratch on each run
                // rather than accumulated.
                portGroup.setDeviceL2Switches(Sets.<Reference>newHashSet());
            }

            // Each element is a two-item list [hostKey, dvpgKey]; for example 2 hosts and 3
            // non-uplink portgroups give 6 pairs, and an empty set on either side gives none.
            Set<List<String>> result = Sets.cartesianProduct(ImmutableList.of(hostKeys, dvpgKeys));
            // Loads or creates one L2 switch per pair, keyed by the same GUID formula used in the
            // loop below.
            Map<String, VmwareHostDeviceL2Switch> deviceL2SwitchMap = fetchOrCreateDeviceL2Switches(managerId, result);
            Map<String, Reference> l2SwitchRefMap = new HashMap<>();

            Map<String, List<VmwareHostDeviceL2Switch>> hostDeviceL2SwitchesMap = new HashMap<>();
            // First pass over the pairs: records each host's L2 switches, sets the L2 switch's
            // links to device switch, portgroup, host and DVS, and back-links the device switch
            // and portgroup.
            for (List<String> hostDvpg : result) {

                if (uplinkPortGroups.contains(hostDvpg.get(1))) {
                    logger.info("We do not create Device L2 Switch for Uplink PG {}", hostDvpg.get(1));
                    continue;
                }


                // Same arguments and order as in fetchOrCreateDeviceL2Switches, so this lookup
                // finds the entry created there.
                String l2SwitchGuid = VMwareModelUtils.getDeviceL2SwitchObjectGUID(vendorObj.getMor().getVal(), hostDvpg.get(1), hostDvpg.get(0), managerId);
                VmwareHostDeviceL2Switch deviceL2Switch = deviceL2SwitchMap.get(l2SwitchGuid);
                // Groups L2 switches by host key, which the uplink pnic pass below relies on.
                List<VmwareHostDeviceL2Switch> deviceL2Switches = hostDeviceL2SwitchesMap.get(hostDvpg.get(0));
                if(deviceL2Switches == null){
                    deviceL2Switches = new ArrayList<>();
                    hostDeviceL2SwitchesMap.put(hostDvpg.get(0), deviceL2Switches);
                }
                deviceL2Switches.add(deviceL2Switch);
                deviceL2Switch.setName(deviceL2Switch.getObjectGuid());
                deviceL2Switch.setUuid(deviceL2Switch.getObjectGuid());
                deviceL2Switch.setType(SwitchType.VMWARE_SWITCH_DVS);
                logger.info("## Device L2 Switch {}", deviceL2Switch.getObjectGuid());
                Reference deviceL2Ref = ProgramUtils.createRef(session.getConfigStore(), customerId, deviceL2Switch.getObjectGuid(), VmwareHostDeviceL2Switch.ENTITY_TYPE, "_canonical");
                // Saved by L2 switch GUID so the switch port group pass can reuse the same
                // reference.
                l2SwitchRefMap.put(l2SwitchGuid, deviceL2Ref);

                VmwareHostDeviceSwitch deviceSwitch = hostDeviceSwitchMap.get(hostDvpg.get(0));
                deviceSwitch.addDeviceL2Switch(deviceL2Ref);
                deviceL2Switch.setDeviceSwitch(switchRefMap.get(deviceSwitch.getObjectGuid()));
                deviceL2Switch.setDistributedVirtualPortgroup(Reference.createCanonicalRef(portgroupMap.get(hostDvpg.get(1))));
                // The host reference set here is read later by the vnic and vmknic filters, so
                // this pass must complete before the next one.
                deviceL2Switch.setHost(hostRefMap.get(hostDvpg.get(0)));
                deviceL2Switch.setDistributedVirtualSwitch(Reference.createCanonicalRef(dataObj));

                DistributedVirtualPortgroupData dvpg = portgroupMap.get(hostDvpg.get(1));
                dvpg.addDeviceL2Switch(deviceL2Ref);
            }


            // Loads or creates one switch port group per pair, each with its L2 switch set
            // emptied.
            Map<String, SwitchPortGroup> switchPortGroupMap = fetchOrCreateSwitchPortGroups(managerId, result);

            // Second pass over the pairs: recomputes the GUIDs for the pair and wires the switch
            // port group to its device switch, L2 switch and portgroup data.
            for (List<String> hostDvpg : result) {
                String hostKey = hostDvpg.get(0);
                String deviceSwitchGuid = VMwareModelUtils.getDeviceSwitchObjectGUID(VMwareModelUtils.getObjectGuid(hostKey, managerId));
                String dvpgKey = hostDvpg.get(1);
                String deviceL2SwitchObjectGuid = VMwareModelUtils.getDeviceL2SwitchObjectGUID(vendorObj
                        .getMor()
                        .getVal(), dvpgKey, hostKey, managerId);


                VmwareHostDeviceL2Switch deviceL2Switch = deviceL2SwitchMap.get(deviceL2SwitchObjectGuid);

                String switchPortGroupGuid = ProgramFunctions.getSwitchPortGroupGuid(managerId, hostKey, dvpgKey);
                logger.info("## Switch Port Group {}", switchPortGroupGuid);
                SwitchPortGroup switchPortGroup = switchPortGroupMap.get(switchPortGroupGuid);

                // Pairs without a switch port group entry are skipped without wiring.
                if (switchPortGroup != null) {
                    Reference spgRef = ProgramUtils.createRef(session.getConfigStore(), customerId, switchPortGroupGuid, SwitchPortGroup.ENTITY_TYPE, "_canonical");
                    deviceL2Switch.addSwitchPortBase(spgRef);

                    switchPortGroup.setDeviceSwitch(switchRefMap.get(deviceSwitchGuid));
                    switchPortGroup.addDeviceL2Switch(l2SwitchRefMap.get(deviceL2SwitchObjectGuid));

                    DistributedVirtualPortgroupData dvpg = portgroupMap.get(dvpgKey);

                    logger.info("## SPG {} Adding vlans {}, DVPG {}", switchPortGroup.getModelKey(), dvpg.getVlans(), dvpg.getModelKey());
                    // VLANs come straight from the portgroup, so all hosts' switch port groups for
                    // one portgroup share its VLAN list.
                    switchPortGroup.setVlans(dvpg.getVlans());

                    Set<Reference> vnics = dvpg.getVnics();
                    // Keeps only the portgroup's vnics that belong to VMs on this pair's host.
                    Set<Reference> filteredVnics = filterVnicsOnHost(vnics, deviceL2Switch.getHost());
                    logger.info("## SPG {} Adding filtered vnics {}, DVPG {}", switchPortGroup.getModelKey(), filteredVnics.size(), dvpg.getModelKey());
                    switchPortGroup.setVnics(filteredVnics);

                    Set<Reference> vmknics = dvpg.getVmknics();
                    // Keeps only the portgroup's vmknics that the host itself lists.
                    Set<Reference> filteredVmkics = filterVmknicsOnHost(vmknics, deviceL2Switch.getHost());
                    logger.info("## SPG {} Adding vmknics {}, , DVPG {}", switchPortGroup.getModelKey(),filteredVmkics.size(), dvpg.getModelKey());
                    switchPortGroup.setVmknics(filteredVmkics);
                    deviceL2Switch.addSwitchPortBase(spgRef);
                    logger.info("Associating SPG {} with device l2 {}", switchPortGroup.getObjectGuid(), deviceL2Switch.getObjectGuid());
                }
            }

            // Cache of loaded pnic switch ports by GUID, so one instance per pnic gathers
            // back-links from every L2 switch on its host and is stored once.
            Map<String, SwitchPort> pnics = new HashMap<>();
            // Every L2 switch on a host gets every uplink pnic of that host; for example 2 pnics
            // and 3 L2 switches give 6 links but only 2 pnic loads.
            for (String hostKey: hostUplinkPnics.keySet()) {
                logger.info("Processing Host {} for uplinks", hostKey);
                List<VmwareHostDeviceL2Switch> deviceL2Switches = hostDeviceL2SwitchesMap.get(hostKey);
                if(deviceL2Switches != null){
                    for (VmwareHostDeviceL2Switch deviceL2Switch: deviceL2Switches){
                        // Hosts appear here only if getHostPnics found a matching pnic-backed
                        // proxy switch.
                        List<String> uplinkPnics = hostUplinkPnics.get(hostKey);
                        for (String uplinkPnic: uplinkPnics){
                            SwitchPort pnic = pnics.get(uplinkPnic);
                            if(pnic == null) {
                                ModelKey modelKey = sessionUtils.getModelKey(customerId, uplinkPnic, ObjectType.SWITCH_PORT);

                                if(modelKey == null){
                                    // No switch port is known for this pnic yet; skip it.
                                    continue;
                                }

                                // Blocking read of the switch port; a null result means it is not
                                // stored yet and is skipped below.
                                pnic = (SwitchPort) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

                                if(pnic == null){
                                    logger.error("No Switch port for pnic {} yet", uplinkPnic);
                                    continue;
                                }
                                pnics.put(uplinkPnic, pnic);
                            }
                            deviceL2Switch.addSwitchPortBase(Reference.createCanonicalRef(pnic));
                            pnic.addDeviceL2Switch(ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId, deviceL2Switch.getObjectGuid(),
                                    VmwareHostDeviceL2Switch.ENTITY_TYPE));
                            // Any pnic linked here is marked as an uplink.
                            pnic.setUplink(true);
                            logger.info("Associated pnic {} with device l2 switch {}", uplinkPnic, deviceL2Switch.getObjectGuid());
                        }
                    }
                }else{
                    logger.error("No Device L2 Switches {}", hostKey);
                }



            }

            // Collections are stored one after another; an exception in any store stops the rest
            // and is handled by the catch below.
            saveObjects(ImmutableList.of(dataObj));
            saveObjects(portgroupMap.values());
            saveObjects(hostDeviceSwitchMap.values());
            saveObjects(deviceL2SwitchMap.values());
            saveObjects(switchPortGroupMap.values());
            saveObjects(pnics.values());


            logger.info("Done processing N1K DVS {}. Time taken = {} ms", dataObj.getModelKey(), sw.elapsed(TimeUnit.MILLISECONDS));




        } catch (Exception e) {
            // Runtime exceptions are rethrown; checked ones, such as failed future waits, are only
            // logged, so execute returns normally.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in mapping N1K DVS [%s] ", e.getMessage());
            logger.error(message, e);
        }

    }

    /**
     * Returns the vmknics that are both on the portgroup and in the host's vmknics property; an
     * empty input returns at once without a graph walk.
     */
    private Set<Reference> filterVmknicsOnHost(Set<Reference> vmknics, Reference host) {
        if(vmknics.isEmpty()){
            return Collections.emptySet();
        }
        PathProcessorBuilder builder = new PathProcessorBuilder(modelGraph)
                .start(host.getModelKey().getKey())
                .prop("vmknics");
        Processor<Vertex, Set> vmknicsProcessor = builder.build();
        Set<Reference> hostVmknics = new HashSet<>();
        while (vmknicsProcessor.hasNext()) {
            hostVmknics.addAll(vmknicsProcessor.next());
        }
        // The intersection is a live view, so it is copied into a new HashSet before being
        // returned.
        return new HashSet<Reference>(Sets.intersection(vmknics, hostVmknics));
    }

    /**
     * Walks host to its virtualMachines relation, then each VM's vnics property; for example
     * portgroup vnics {a,b,c} and host VM vnics {b,c,d} give {b,c}.
     */
    private Set<Reference> filterVnicsOnHost(Set<Reference> vnics, Reference host) {
        if(vnics.isEmpty()){
            return Collections.emptySet();
        }
        PathProcessorBuilder builder = new PathProcessorBuilder(modelGraph)
                .start(host.getModelKey().getKey())
                .rel("virtualMachines")
                .prop("vnics");

        Processor<Vertex, Set> vnicsProcessor = builder.build();
        Set<Reference> hostVnics = new HashSet<>();
        // Each step yields one VM's vnic set, and all of them are merged before the intersection.
        while (vnicsProcessor.hasNext()) {
            hostVnics.addAll(vnicsProcessor.next());
        }
        return new HashSet<Reference>(Sets.intersection(vnics, hostVnics));
    }

    /**
     * Collects uplink portgroup keys across all hosts from the proxy switch that belongs to this
     * DVS.
     */
    private Set<String> getUplinkPortgroups(Collection<HostSystem> hostSystems, DVSwitch distributedVirtualSwitch){
        Set<String> uplinkPortgroups = new HashSet<>();

        for (HostSystem hostSystem: hostSystems){

            logger.info("Fetching host {} uplink portgroups", hostSystem.getMor().getValue());
            if(hostSystem.getConfig() != null && hostSystem.getConfig().getNetwork() != null && hostSystem.getConfig().getNetwork().getProxySwitch() != null){
                List<HostProxySwitch> proxySwitches = hostSystem.getConfig().getNetwork().getProxySwitch();
                // Picks the first proxy switch whose DVS UUID equals this switch's UUID, or null
                // when none matches.
                HostProxySwitch proxySwitch = Iterables.find(proxySwitches, new Predicate<HostProxySwitch>() {
                    @Override
                    public boolean apply(@Nullable HostProxySwitch input) {
                        return input.getDvsUuid().equals(distributedVirtualSwitch.getUuid());
                    }
                }, null);

                // Hosts without a matching proxy switch, spec or backing are logged and skipped,
                // not treated as failures.
                if(proxySwitch == null || proxySwitch.getSpec() == null || proxySwitch.getSpec().getBacking() == null){
                    logger.error("Computing Uplink PGs - Host {} proxy switch missing", hostSystem.getMor().getValue());
                    continue;
                }

                DistributedVirtualSwitchHostMemberBacking backing = proxySwitch.getSpec().getBacking();
                // Only pnic backing lists uplink portgroups; any other backing type contributes
                // nothing.
                if(backing instanceof DistributedVirtualSwitchHostMemberPnicBacking){
                    DistributedVirtualSwitchHostMemberPnicBacking pnicBacking = (DistributedVirtualSwitchHostMemberPnicBacking) backing;
                    for (DistributedVirtualSwitchHostMemberPnicSpec pnicSpec: pnicBacking.getPnicSpec()){
                        uplinkPortgroups.add(pnicSpec.getUplinkPortgroupKey());
                    }
                }else{
                    logger.error("Computing Uplink PGs - Host {} proxy switch is of unsupported type {}", hostSystem.getMor().getValue(), backing.getClass());
                }
            }else{
                logger.error("Host {} config missing", hostSystem.getMor().getValue());
            }
        }

        return uplinkPortgroups;
    }

    /**
     * Builds a map with at most one key, this host's MOR value, listing the switch port GUIDs of
     * the pnics that back this DVS on it.
     */
    private Map<String, List<String>> getHostPnics(HostSystem hostSystem, DVSwitch distributedVirtualSwitch){
        logger.info("Fetching host {} uplinks", hostSystem.getMor().getValue());
        Map<String, List<String>> hostUplinkPnics = new HashMap<>();
        if(hostSystem.getConfig() != null && hostSystem.getConfig().getNetwork() != null && hostSystem.getConfig().getNetwork().getProxySwitch() != null){
            List<HostProxySwitch> proxySwitches = hostSystem.getConfig().getNetwork().getProxySwitch();
            // Same proxy switch match as getUplinkPortgroups: first entry with this DVS's UUID, or
            // null.
            HostProxySwitch proxySwitch = Iterables.find(proxySwitches, new Predicate<HostProxySwitch>() {
                @Override
                public boolean apply(@Nullable HostProxySwitch input) {
                    return input.getDvsUuid().equals(distributedVirtualSwitch.getUuid());
                }
            }, null);

            if(proxySwitch == null || proxySwitch.getSpec() == null || proxySwitch.getSpec().getBacking() == null){
                logger.error("Host {} proxy switch missing", hostSystem.getMor().getValue());
                // Missing proxy switch data yields an empty map, so the host gets no uplink links.
                return hostUplinkPnics;
            }

            DistributedVirtualSwitchHostMemberBacking backing = proxySwitch.getSpec().getBacking();
            if(backing instanceof DistributedVirtualSwitchHostMemberPnicBacking){
                DistributedVirtualSwitchHostMemberPnicBacking pnicBacking = (DistributedVirtualSwitchHostMemberPnicBacking) backing;
                for (DistributedVirtualSwitchHostMemberPnicSpec pnicSpec: pnicBacking.getPnicSpec()){
                    // Each pnic device name is turned into the GUID of its switch port under this
                    // manager and host.
                    String guid = ProgramFunctions.getHostPnicSwitchPortGuid(vendorObj.getManagerId(), hostSystem.getMor().getValue(), pnicSpec.getPnicDevice());
                    List<String> pnics = hostUplinkPnics.get(hostSystem.getMor().getValue());
                    if(pnics == null){
                        pnics = new ArrayList<>();
                        hostUplinkPnics.put(hostSystem.getMor().getValue(), pnics);
                    }
                    pnics.add(guid);
                }
            }else{
                logger.error("Host {} proxy switch is of unsupported type {}", hostSystem.getMor().getValue(), backing.getClass());
            }
        }else{
            logger.error("Host {} config missing", hostSystem.getMor().getValue());
        }
        return hostUplinkPnics;
    }


    /**
     * Resolves the host _vendor reads into HostSystem objects keyed by their MOR value.
     */
    private Map<String, HostSystem> fetchVendorHosts(List<ListenableFuture<ConfigStore.ValueWithVersion<String>>> hostProps) throws Exception{
        Map<String, HostSystem> map = new HashMap<>();

        // Failed reads become null here, and null or empty values are skipped in the loop.
        List<ConfigStore.ValueWithVersion<String>> values = Futures.successfulAsList(hostProps).get();
        for (ConfigStore.ValueWithVersion<String> value: values){
            if(value != null && value.value != null) {
                VendorWrapperObject wrapper = (VendorWrapperObject) CommonUtils.parseObject(value.value, VendorWrapperObject.class);
                HostSystem hostSystem = (HostSystem) wrapper.getVmware();
                map.put(hostSystem.getMor().getValue(), hostSystem);
            }
        }

        return map;
    }

    /**
     * Stores each entity under the canonical property for this customer, tagging the write with
     * this class name for debugging.
     */
    private void saveObjects(Collection<? extends IEntity> list) throws Exception {
        for (IEntity entity : list) {
            logger.info("Storing Entity Type {} GUID {}", entity.getEntityType(), entity.getObjectGuid());
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, DebugContext.create(this.getClass().getCanonicalName()));
        }
    }

    /**
     * For each (host, portgroup) pair, finds or allocates the model key, reads the stored L2
     * switch, and creates a new one with the derived GUID if none exists.
     */
    private Map<String, VmwareHostDeviceL2Switch> fetchOrCreateDeviceL2Switches(String managerId, Set<List<String>> result) throws Exception {
        Map<String, VmwareHostDeviceL2Switch> deviceL2SwitchMap = new HashMap<>();
        for (List<String> hostDvpg : result) {
            String l2SwitchObjectGuid = VMwareModelUtils.getDeviceL2SwitchObjectGUID(vendorObj.getMor().getVal(), hostDvpg.get(1), hostDvpg.get(0), managerId);

            ModelKey modelKey = sessionUtils.getOrCreateModelKey(customerId, l2SwitchObjectGuid, ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
            // Each pair is read with a blocking get, one after another.
            VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            if(deviceL2Switch == null){
                deviceL2Switch = new VmwareHostDeviceL2Switch();
                deviceL2Switch.setObjectGuid(l2SwitchObjectGuid);
            }

            deviceL2Switch.setName(deviceL2Switch.getObjectGuid());
            deviceL2Switch.setUuid(deviceL2Switch.getObjectGuid());
            deviceL2SwitchMap.put(l2SwitchObjectGuid, deviceL2Switch);
            // Switch port bases are reset so execute rebuilds them each run.
            deviceL2Switch.setSwitchPortBases(Sets.<Reference>newHashSet());

        }
        return deviceL2SwitchMap;

    }

    /**
     * Same fetch-or-create pattern as for L2 switches, keyed by the switch port group GUID built
     * from manager, host and portgroup keys.
     */
    private Map<String, SwitchPortGroup> fetchOrCreateSwitchPortGroups(String managerId, Set<List<String>> result) throws Exception{
        Map<String, SwitchPortGroup> switchPortGroupMap = new HashMap<>();
        for (List<String> hostDvpg : result) {

            String switchPortGroupGuid = ProgramFunctions.getSwitchPortGroupGuid(managerId, hostDvpg.get(0), hostDvpg.get(1));


            ModelKey modelKey = sessionUtils.getOrCreateModelKey(customerId, switchPortGroupGuid, ObjectType.SWITCH_PORT_GROUP);
            SwitchPortGroup spg = (SwitchPortGroup) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            if(spg == null){
                spg = new SwitchPortGroup();
                spg.setObjectGuid(switchPortGroupGuid);
            }

            spg.setName(switchPortGroupGuid);
            switchPortGroupMap.put(switchPortGroupGuid, spg);
            // L2 switch links are reset here and re-added in execute's switch port group pass.
            spg.setDeviceL2Switches(Sets.<Reference>newHashSet());
        }

        return switchPortGroupMap;

    }
}
