/*
 * Builds, for one Cisco L3 switch device, a device switch object and one device L2 switch per VLAN
 * seen on the device's switch ports, links ports and L2 switches to each other, and persists them
 * through the session. create() reads the ports from the model graph, groups them by Vlan, gets or
 * creates the device switch, then runs one executor task per VLAN that calls createDeviceL2Switch.
 * Those tasks share three concurrent collections: the VLAN-to-L2-switch map, the set of changed
 * ports and the set of L2 switch references. Ephemeral ports for router interfaces are handled
 * only after every task has finished, because that step reads the shared map. All stores happen
 * last, once every cross-reference has been added.
 */
package com.pelvanix.programs.layer2.cisco;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDeviceL2Switch;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDeviceSwitch;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.ISwitchPort.ConnectionType;
import com.pelvanix.model.core.ISwitchPortBase.SwitchPortType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves the single device given to its constructor; create() is the entry point and
 * the other methods are its steps.
 */
public class CiscoDeviceSwitchCreator {

    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ModelGraph modelGraph;
    private final ISession session;
    private final EntityUtils entityUtils;
    private final ListeningExecutorService executor;
    /**
     * Its customer id scopes every object-id lookup, reference and store in this class, and its
     * guid feeds the derived L2 switch guids.
     */
    private final CiscoL3SwitchDevice switchDevice;

    /**
     * The session, graph and executor are kept as given; only EntityUtils is created here, one per
     * instance.
     */
    public CiscoDeviceSwitchCreator(ISession session, ModelGraph modelGraph, ListeningExecutorService executor, CiscoL3SwitchDevice switchDevice) {
        this.modelGraph = modelGraph;
        this.session = session;
        this.entityUtils = new EntityUtils();
        this.executor = executor;
        this.switchDevice = switchDevice;
    }

    /**
     * Every Exception is caught at the end and only logged, so this method never throws and always
     * returns null; a failure part-way leaves whatever was already stored in place.
     */
    public Void create() {

        logger.info("Begin Device Switch Creation for {}", switchDevice.getModelKey());
        try {
            // Only an N5K device makes getAllSwitchPorts also follow the n2kDevices path; every
            // other device contributes its own switchPorts only.
            List<SwitchPort> ports = getAllSwitchPorts(switchDevice instanceof CiscoN5KDevice);
            logger.info("No of Ports {}", ports.size());
            // Groups ports by VLAN, so a port carrying VLANs 10 and 20 lands in both the 10 set
            // and the 20 set; a port with no VLANs appears in no set.
            Map<Vlan, Set<SwitchPort>> vlanPortsMap = new HashMap<>();

            for (SwitchPort sp : ports) {
                Set<Vlan> vlans = sp.getVlans();
                for (Vlan vlan : vlans) {
                    logger.info("Processing SP {} Vlan {}", sp.getObjectGuid(), vlan.getStart());
                    Set<SwitchPort> set = vlanPortsMap.computeIfAbsent(vlan, k -> {
                        Set<SwitchPort> spmap = new HashSet<SwitchPort>();
                        return spmap;
                    });
                    set.add(sp);
                }
            }

            // Create the l3 switch

            String devSwitchGuid = CiscoUtils.getCiscoDeviceSwitchObjectGuid(switchDevice);
            // The guid is mapped to a numeric object id, created if absent; only the id on the
            // left is used, and get() blocks until the store answers.
            Pair<Long, Boolean> pair = session.getConfigStore()
                    .getOrCreateObjectIdWithStatus(switchDevice.getModelKey().getCustomerId(), devSwitchGuid).get();
            ModelKey modelKey = ModelKey.create(switchDevice.getModelKey().getCustomerId(),
                    ModelObjectMapper.mapObjectType("com.pelvanix.model.core.CiscoL3SwitchDeviceSwitch.config"),
                    pair.getLeft());
            // A null result means nothing is stored yet under that key, so a new device switch is
            // built; its name and guid are set only on creation.
            CiscoL3SwitchDeviceSwitch deviceSwitch = (CiscoL3SwitchDeviceSwitch) session.get(modelKey,
                    PropertyName._canonical.name()).get();
            if (deviceSwitch == null) {
                deviceSwitch = new CiscoL3SwitchDeviceSwitch();
                deviceSwitch.setObjectGuid(devSwitchGuid);
                deviceSwitch.setName(switchDevice.getName());
                logger.info("Device Switch not created - creating {}", devSwitchGuid);
            } else {
                logger.debug("Device Switch already present {}", devSwitchGuid);
            }
            // Set fields
            deviceSwitch.setAssetIdentifier(deviceSwitch.getName());
            deviceSwitch.setVendorId(switchDevice.getVendorId());
            deviceSwitch.setDevice(ProgramUtils.createCanonicalRef(session.getConfigStore(),
                    switchDevice.getModelKey().getCustomerId(), switchDevice.getObjectGuid(),
                    switchDevice.getEntityType()));

            // Built once and captured by every VLAN task, so each L2 switch points back to the
            // same device switch reference.
            Reference deviceSwitchRef = ProgramUtils.createCanonicalRef(session.getConfigStore(),
                    switchDevice.getModelKey().getCustomerId(), deviceSwitch.getObjectGuid(),
                    deviceSwitch.getEntityType());

            // Concurrent collections are needed because the VLAN tasks below write to these three
            // containers from executor threads at the same time.
            Map<Vlan, Set<CiscoL3SwitchDeviceL2Switch>> vlanDeviceL2Map = new ConcurrentHashMap<>();
            Set<SwitchPort> updatedPorts = Sets.newConcurrentHashSet();
            List<ListenableFuture<?>> processFutures = new ArrayList<>();
            Set<Reference> dl2Refs = Sets.newConcurrentHashSet();
            // One task per VLAN key; the tasks read vlanPortsMap only, which is no longer modified
            // once the loop above has finished.
            for (Vlan vlan : vlanPortsMap.keySet()) {
                processFutures.add(executor.submit(() -> {
                    try {
                        logger.info("Processing Vlan {}", vlan.getStart());
                        Set<SwitchPort> vlanPorts = vlanPortsMap.get(vlan);
                        CiscoL3SwitchDeviceL2Switch deviceL2Switch = createDeviceL2Switch(deviceSwitchRef, vlan, vlanPorts,
                                updatedPorts);
                        Set<CiscoL3SwitchDeviceL2Switch> deviceL2Switches = vlanDeviceL2Map.computeIfAbsent(vlan, k -> {
                            Set<CiscoL3SwitchDeviceL2Switch> tmp = Sets.newConcurrentHashSet();
                            return tmp;
                        });
                        deviceL2Switches.add(deviceL2Switch);
                        dl2Refs.add(ProgramUtils.createCanonicalRef(session.getConfigStore(), switchDevice.getModelKey().getCustomerId(),
                                deviceL2Switch.getObjectGuid(), deviceL2Switch.getEntityType()));
                    } catch (Exception e1) {
                        logger.error(
                                String.format("Exception in device switch creation for vlan %s", vlan.getStart()),
                                e1);
                        // Rethrows the exception, wrapped if it is checked, so this VLAN's future
                        // fails rather than completing normally.
                        Throwables.propagate(e1);
                    }
                }));
            }

            try {
                // successfulAsList waits for every task and gives null for failed ones instead of
                // failing as a whole, so one bad VLAN only leaves its L2 switch out of the map and
                // out of dl2Refs.
                Futures.successfulAsList(processFutures).get();
            } catch (Exception ex) {
                logger.error("Error in processing device switch", ex);
            }
            // Replaces the device switch's L2 switch references with those collected by the tasks;
            // ephemeral processing can still add more afterwards.
            deviceSwitch.setDeviceL2Switches(dl2Refs);
            // process ephemeral ports and store the refs in device L2 switches
            try {
                // Has to follow the wait above, because it looks up L2 switches that the tasks put
                // in vlanDeviceL2Map. Ports it has already stored stay stored even if a later
                // interface throws.
                processEphemeralPorts(vlanDeviceL2Map, getRouterInterfaces(), deviceSwitchRef, deviceSwitch);
            } catch (Exception ex) {
                logger.error("Exception occured in processing ephemeral ports", ex);
            }
            // store all the updated device L2 switches
            storeDeviceL2Switches(vlanDeviceL2Map);

            // store the switch ports with updated set of device L2 switches
            storeSwitchPorts(updatedPorts);
            // store the device switch
            session.store(switchDevice.getModelKey().getCustomerId(), PropertyName._canonical.name(), deviceSwitch,
                    DebugContext.create(this.getClass().getCanonicalName()));
            // store the device with device switch ref
            if (switchDevice.getDeviceSwitch() == null) {
                // The device is updated and stored only when it has no device switch reference; an
                // existing reference is never replaced.
                switchDevice.setDeviceSwitch(deviceSwitchRef);
                session.store(switchDevice.getModelKey().getCustomerId(),
                        PropertyName._canonical.name(), switchDevice,
                        DebugContext.create(this.getClass().getCanonicalName()));
            }

        } catch (Exception e) {
            String msg = String.format("Error in creation of Cisco Device Switches [%s]", e.getMessage());
            logger.error(msg, e);
        }
        return null;
    }

    /**
     * Each port is stored one by one with a null debug context; the first failure stops the loop
     * and propagates to create().
     */
    private void storeSwitchPorts(Set<SwitchPort> switchPorts) throws Exception {
        for (SwitchPort sp : switchPorts) {
            logger.debug("Storing Switch Port {} / Updated with Device L2 Switch", sp.getObjectGuid());
            session.store(sp.getModelKey().getCustomerId(), PropertyName._canonical.name(), sp, null);
        }
    }

    /**
     * For each router interface, finds a VLAN id, gets or creates an ephemeral switch port for it,
     * links the port to the router interface and to the VLAN's L2 switches, and stores the port.
     * This runs on the calling thread after the VLAN tasks, so a plain HashSet is enough for any
     * VLAN it adds.
     */
    private void processEphemeralPorts(Map<Vlan, Set<CiscoL3SwitchDeviceL2Switch>> vlanDeviceL2Map,
            List<RouterInterface> routerInterfaces, Reference deviceSwitchRef, CiscoL3SwitchDeviceSwitch deviceSwitch)
                    throws Exception {
        // process the router interfaces create the ephemeral ports
        for (RouterInterface routerInterface : routerInterfaces) {
            String name = routerInterface.getName();
            String interfaceVlan;
            // A name such as "GigabitEthernet1" is not a VLAN interface; the interface is used
            // only if it carries a Vlan object, otherwise it is skipped.
            if (!name.startsWith("Vlan")) {
                logger.warn("RouterInterface with name {} is not a Vlan RI, checking if RouterInterface has vlan",
                        name);
                if (routerInterface.getVlan() == null) {
                    logger.warn("No vlan found in RouterInterface with name {}", name);
                    continue;
                }
                interfaceVlan = Integer.toString(routerInterface.getVlan().getStart());
            } else {
                // "Vlan100" gives "100", and "Vlan 100" gives " 100", which trim turns into "100";
                // a name like "VlanX" fails to parse below and that interface is skipped.
                interfaceVlan = name.substring("Vlan".length()).trim();
            }
            try {
                int vlanId = Integer.parseInt(interfaceVlan);
                logger.debug("Router InterfaceVlan : '{}' Vlan '{}'", name, vlanId);
                // A single-id range (start equals end) is built here; the map lookup further down
                // finds an entry only if this Vlan equals a key produced from the ports.
                Vlan vlan = new Vlan();
                vlan.setStart(vlanId);
                vlan.setEnd(vlanId);
                // Create the Switch Port for each router interface
                String guid = CiscoUtils.getCiscoEphemeralSwitchPortId(routerInterface.getObjectGuid());

                Pair<Long, Boolean> pair = (Pair<Long, Boolean>) session.getConfigStore()
                        .getOrCreateObjectIdWithStatus(switchDevice.getModelKey().getCustomerId(), guid).get();
                ModelKey modelKey = ModelKey.create(switchDevice.getModelKey().getCustomerId(),
                        ModelObjectMapper.mapObjectType(SwitchPort.ENTITY_TYPE), pair.getLeft());
                SwitchPort ephemeralPort = (SwitchPort) session.get(modelKey, PropertyName._canonical.name()).get();
                // A new port gets its guid, name and EPHEMERAL type only on creation; an existing
                // port keeps the values it already has.
                if (ephemeralPort == null) {
                    ephemeralPort = new SwitchPort();
                    ephemeralPort.setObjectGuid(guid);
                    ephemeralPort.setName(name);
                    ephemeralPort.setSwitchPortType(SwitchPortType.EPHEMERAL);
                    logger.info("SwitchPort not created - creating {}", guid);

                } else {
                    logger.debug("SwitchPort already present {}", guid);
                }
                // Set fields
                ephemeralPort.setAssetIdentifier(ephemeralPort.getName());
                // These fields are copied from the router interface on every run, so the stored
                // port tracks the interface's current state.
                ephemeralPort.setVendorId(routerInterface.getVendorId());
                ephemeralPort.setAdministrativeStatus(routerInterface.getAdministrativeStatus());
                ephemeralPort.setOperationalStatus(routerInterface.getOperationalStatus());
                ephemeralPort.setConnected(routerInterface.isConnected());
                ephemeralPort.setDuplex(routerInterface.getDuplex());
                ephemeralPort.setIfSpeed(routerInterface.getIfSpeed());
                ephemeralPort.setIfSpeedStatus(routerInterface.getIfSpeedStatus());
                ephemeralPort.setMtu(routerInterface.getMtu());
                ephemeralPort.setUplink(false);
                ephemeralPort.setMode(SwitchPortMode.ACCESS); // mode
                // Set Object Type subtype
                ephemeralPort.setObjectSubTypesEnum(new ObjectType[] { ObjectType.EPHEMERAL_SWITCH_PORT });
                // Create a single Vlan for ephemeral ports
                Set<Vlan> vlans = Sets.newHashSet();
                vlans.add(vlan);
                // The port's VLAN set is replaced by a set holding just the one VLAN.
                ephemeralPort.setVlans(vlans);
                ephemeralPort.setConnectionType(ConnectionType.NUMBERED_INTERFACE);
                ephemeralPort.setNumberedInterface(Reference.createRef(routerInterface.getModelKey(),
                        routerInterface.getObjectGuid(), PropertyName._canonical.name(), routerInterface.getName()));

                // This stores the router interface at once, before the ephemeral port itself is
                // stored at the end of the loop body.
                updateRouterInterfaceEphemeralPortRef(routerInterface, ephemeralPort);

                // create a device l2 switch for this vlan if none exists yet
                Set<CiscoL3SwitchDeviceL2Switch> deviceL2Switches = vlanDeviceL2Map.get(vlan);
                // A VLAN that has a router interface but no switch ports gets an L2 switch here,
                // built with empty port sets, so createDeviceL2Switch adds no references and marks
                // no ports. Its reference is added to the device switch.
                if (deviceL2Switches == null) {
                    deviceL2Switches = new HashSet<>();
                    vlanDeviceL2Map.put(vlan, deviceL2Switches);
                    CiscoL3SwitchDeviceL2Switch deviceL2Switch = createDeviceL2Switch(deviceSwitchRef, vlan,
                            Sets.newHashSet(), Sets.newHashSet());
                    deviceL2Switches.add(deviceL2Switch);
                    deviceSwitch.addDeviceL2Switch(
                            ProgramUtils.createCanonicalRef(session.getConfigStore(),
                                    switchDevice.getModelKey().getCustomerId(), deviceL2Switch.getObjectGuid(),
                                    deviceL2Switch.getEntityType()));
                }

                // References go both ways, from the port to each L2 switch and from each L2 switch
                // to the port; the L2 switches are written later by storeDeviceL2Switches.
                for (CiscoL3SwitchDeviceL2Switch deviceL2Switch : deviceL2Switches) {
                    ephemeralPort.addDeviceL2Switch(ProgramUtils.createCanonicalRef(session.getConfigStore(),
                            switchDevice.getModelKey().getCustomerId(), deviceL2Switch.getObjectGuid(),
                            CiscoL3SwitchDeviceL2Switch.ENTITY_TYPE));
                    deviceL2Switch.addSwitchPortBase(ProgramUtils.createCanonicalRef(session.getConfigStore(),
                            switchDevice.getModelKey().getCustomerId(), ephemeralPort.getObjectGuid(),
                            SwitchPort.ENTITY_TYPE));
                }
                // store the ephemeral port now that it has vlans and device l2 switches set
                session.store(switchDevice.getModelKey().getCustomerId(), PropertyName._canonical.name(),
                        ephemeralPort, DebugContext.create(this.getClass().getCanonicalName()));
            } catch (NumberFormatException e) {
                // Only a parse error is caught here, so it skips just this interface; any other
                // exception leaves the method and ends the loop.
                logger.error("Error in parsing {} string {}", e.getMessage(), interfaceVlan);
            }
        }
    }

    /**
     * The router interface's reference is built with its own customer id, but the store uses the
     * device's customer id.
     */
    private void updateRouterInterfaceEphemeralPortRef(RouterInterface routerInterface, SwitchPort ephemeralPort)
            throws Exception {
        logger.debug("Update Switch Port {} in Router Interface {}", ephemeralPort.getObjectGuid(),
                routerInterface.getObjectGuid());
        routerInterface.setSwitchPortBase(
                ProgramUtils.createCanonicalRef(session.getConfigStore(),
                        routerInterface.getModelKey().getCustomerId(), ephemeralPort.getObjectGuid(),
                        SwitchPort.ENTITY_TYPE));
        session.store(switchDevice.getModelKey().getCustomerId(), PropertyName._canonical.name(), routerInterface,
                DebugContext.create(this.getClass().getCanonicalName()));
    }

    /**
     * The guid is built from the VLAN start and the device guid, so every run maps a given VLAN on
     * this device to the same L2 switch. A new one is named device name, dash, VLAN start, for
     * example "core1-100".
     */
    private CiscoL3SwitchDeviceL2Switch createDeviceL2Switch(Reference deviceSwitchRef, Vlan vlan,
            Set<SwitchPort> vlanPorts, Set<SwitchPort> updatedPorts) throws Exception {
        String guid = CiscoUtils.getCiscoDeviceL2SwitchObjectGuid(vlan.getStart(), switchDevice.getObjectGuid());
        logger.info("Creating Device L2 Switch {}", guid);
        Pair<Long, Boolean> pair = (Pair<Long, Boolean>) session.getConfigStore()
                .getOrCreateObjectIdWithStatus(switchDevice.getModelKey().getCustomerId(), guid).get();
        ModelKey modelKey = ModelKey.create(switchDevice.getModelKey().getCustomerId(),
                ModelObjectMapper.mapObjectType(CiscoL3SwitchDeviceL2Switch.ENTITY_TYPE),
                pair.getLeft());
        CiscoL3SwitchDeviceL2Switch deviceL2Switch = (CiscoL3SwitchDeviceL2Switch) session
                .get(modelKey, PropertyName._canonical.name()).get();
        if (deviceL2Switch == null) {
            deviceL2Switch = new CiscoL3SwitchDeviceL2Switch();
            deviceL2Switch.setObjectGuid(guid);
            deviceL2Switch.setName(switchDevice.getName() + "-" + vlan.getStart());
            logger.info("Device L2 Switch not created - creating {}", guid);

        } else {
            logger.debug("Device L2 Switch already present {}", guid);
        }
        // Set fields
        deviceL2Switch.setVlan(vlan);
        deviceL2Switch.setAssetIdentifier(deviceL2Switch.getName());
        deviceL2Switch.setVendorId(deviceL2Switch.getName());
        deviceL2Switch.setType(SwitchType.PHYSICAL_SWITCH);
        // The uuid is simply the object guid.
        deviceL2Switch.setUuid(deviceL2Switch.getObjectGuid());
        deviceL2Switch.setDeviceSwitch(deviceSwitchRef);
        for (SwitchPort sp : vlanPorts) {
            logger.debug("Device L2 Switch Processing SwitchPort {}", sp.getVendorId());
            deviceL2Switch
                    .addSwitchPortBase(ProgramUtils.createCanonicalRef(session.getConfigStore(),
                            switchDevice.getModelKey().getCustomerId(), sp.getObjectGuid(), sp.getEntityType()));
            // A port is marked as changed only when addDeviceL2Switch returns true, and only
            // changed ports are written back by storeSwitchPorts.
            boolean updated = sp.addDeviceL2Switch(ProgramUtils.createCanonicalRef(session.getConfigStore(),
                    switchDevice.getModelKey().getCustomerId(), deviceL2Switch.getObjectGuid(),
                    deviceL2Switch.getEntityType()));
            if (updated) {
                updatedPorts.add(sp);
            }
        }
        return deviceL2Switch;
    }

    /**
     * Gathers the L2 switches from every VLAN set by guid; the first object found for a guid wins,
     * so each L2 switch is stored once.
     */
    private void storeDeviceL2Switches(Map<Vlan, Set<CiscoL3SwitchDeviceL2Switch>> vlanDeviceL2Map) throws Exception {
        Map<String, CiscoL3SwitchDeviceL2Switch> l2SwitchMap = new HashMap<>();
        for (Vlan vlan : vlanDeviceL2Map.keySet()) {
            Set<CiscoL3SwitchDeviceL2Switch> deviceL2Switches = vlanDeviceL2Map.get(vlan);
            for (CiscoL3SwitchDeviceL2Switch deviceL2Switch : deviceL2Switches) {
                if (!l2SwitchMap.containsKey(deviceL2Switch.getObjectGuid())) {
                    l2SwitchMap.put(deviceL2Switch.getObjectGuid(), deviceL2Switch);
                }
            }
        }
        for (CiscoL3SwitchDeviceL2Switch deviceL2Switch : l2SwitchMap.values()) {
            logger.info("Storing Device L2 Switch {}", deviceL2Switch.getObjectGuid());
            session.store(switchDevice.getModelKey().getCustomerId(), PropertyName._canonical.name(), deviceL2Switch,
                    DebugContext.create(this.getClass().getCanonicalName()));
        }
    }

    /**
     * The traversal starts from the device vertex and follows the relation path given; with fex
     * set, the ports of the device's n2kDevices come first, then the device's own switchPorts.
     */
    private List<SwitchPort> getAllSwitchPorts(boolean fex) {
        Processor<Vertex, Vertex> processor = null;
        List<SwitchPort> ports = new ArrayList<>();
        if (fex) {
            processor = new PathProcessorBuilder(modelGraph)
                    .start(switchDevice.getModelKey().getKey()).rel("n2kDevices.switchPorts")
                    .build();
            ports.addAll(entityUtils.asList(processor));
        }
        processor = new PathProcessorBuilder(modelGraph)
                .start(switchDevice.getModelKey().getKey()).rel("switchPorts")
                .build();
        ports.addAll(entityUtils.asList(processor));
        return ports;
    }

    /**
     * Follows the device's router device, then its logical routers, then their router interfaces;
     * an empty result just means processEphemeralPorts does nothing.
     */
    private List<RouterInterface> getRouterInterfaces() {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(switchDevice.getModelKey().getKey()).rel("routerDevice.logicalRouters.routerInterfaces")
                .build();
        return entityUtils.asList(processor);
    }
}
