/*
 * Turns vSphere and NSX-T inventory into per-host virtual switch ports, stored in the session, and
 * into Device models that carry interfaces, neighbors, MAC table entries and default routes.
 * getOrCreateDevices yields a host switch entity with its port list cleared and a matching Device.
 * Each handleVnicPort, handleVmknicPort or handlePnicPort call fills one VirtualSwitchPort, stores
 * it, appends its reference to the host switch and adds an interface to the Device.
 * updateStatisticsAndStoreDeviceObjects then persists the Device and the host switch, so it must
 * run after all ports are handled or the port references are lost. createSwitchPortDeleteSdms
 * compares the host switch with the previous snapshot to report removed ports.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IpRouteConfig;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualSwitchPort;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.Vlan;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.veriflow.core.ContextEntry;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.IdRange;
import com.pelvanix.model.veriflow.core.MacTableEntry;
import com.pelvanix.model.veriflow.core.Neighbor;
import com.pelvanix.model.veriflow.core.enums.DeviceType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNodeTeamPolicy;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchPortConnecteeConnecteeType;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.vf.Port;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared conversion steps for concrete vSphere converters; configStore provides guid-to-id mapping
 * and vendor device storage, and every session read and write here goes through the canonical
 * property.
 */
public abstract class VeriflowVsphereBaseConverter {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowVsphereBaseConverter.class.getName());

    protected final ConfigStore configStore;
    /**
     * Passed in by the constructor and kept protected so subclasses can use it.
     */
    protected final ChangeEventQueue changeEventQueue;

    /**
     * Property name under which every entity in this class is fetched with session.get and written
     * with session.store.
     */
    protected static final String _can = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Named after the runtime subclass's simple name, so stores made through this base are tagged
     * with the concrete converter.
     */
    private final DebugContext debugContext = DebugContext.create(getClass().getSimpleName());

    public VeriflowVsphereBaseConverter(ConfigStore configStore, ChangeEventQueue changeEventQueue) {
        this.configStore = configStore;
        this.changeEventQueue = changeEventQueue;
    }

    /**
     * The port is stored, but the host switch only gets the reference in memory; it is written
     * later by updateStatisticsAndStoreDeviceObjects, so the port list is complete only if that
     * runs after every port.
     */
    protected void storePort(int cid, VirtualHostSwitch hostSwitch, VirtualSwitchPort sp, ISession session) throws Exception {
        session.store(cid, _can, sp, debugContext);
        hostSwitch.addSwitchPort(new Reference(sp.getModelKey()));
    }

    /**
     * As above but for an MP node; the node is not stored here, which is why handleVnicPort
     * collects it in mpNodesToUpdate for the caller to persist.
     */
    private void storePort(int cid, NSXTMPNode nsxtmpNode, VirtualSwitchPort sp, ISession session) throws Exception {
        session.store(cid, _can, sp, debugContext);
        nsxtmpNode.addVirtualSwitchPort(new Reference(sp.getModelKey()));
    }

    /**
     * Reuses or creates the port object for a deterministic guid, so the same switch moref and
     * port key under the same manager resolve to the same port on every run.
     */
    protected VirtualSwitchPort createVirtualSwitchPort(int cid, String switchMoref, String managerId,
                                                        VirtualHostSwitch hostSwitch, String portKey,
                                                        String vendorId, String name,
                                                        SessionUtils sessionUtils) throws Exception {
        // For example switchMoref "dvs-1" and portKey "12" give "[dvs-1]-[12]", which is also the
        // port name when name is null.
        String portDescriptor = String.format("[%s]-[%s]", switchMoref, portKey);
        String portGuid = new GenericGuid(portDescriptor, managerId).getGuid();

        VirtualSwitchPort sp = (VirtualSwitchPort) sessionUtils.getOrCreateObject(cid, portGuid,
                ObjectType.VIRTUAL_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
        sp.setDevice(new Reference(hostSwitch.getModelKey()));
        sp.setVendorId(vendorId);
        sp.setName(name == null ? portDescriptor : name);
        // Addresses are cleared so a reused object does not keep ones from an earlier run;
        // handleVnicPort (plain VM case) and handleVmknicPort set them again.
        sp.setIpAddresses(null);
        return sp;
    }

    /**
     * Looks up an MP node; on absence it logs and returns null, which handleVnicPort turns into an
     * unresolved dvPort key.
     */
    private NSXTMPNode getNsxTMpNode(ModelKey modelKey, IReadSession session) throws ExecutionException, InterruptedException {
        NSXTMPNode nsxtmpNode = (NSXTMPNode) session.get(modelKey, _can).get();
        if (nsxtmpNode == null) {
            logger.error("No host found for MP Node {} at time {}", modelKey, session.getSessionInitTime());
        }
        return nsxtmpNode;
    }

    /**
     * Models an NSX-T MP node as its own DT_HOST device with one interface for the given vnic,
     * backed by a new port that belongs to the MP node and points at the VDS port vdsVsp. The
     * caller then points vdsVsp back at the returned port. The MP node's manager and the vnic's VM
     * must both exist in the session, as neither read is null-checked.
     */
    private VirtualSwitchPort createMpNodeDevice(String deviceName, ModelKey deviceModelKey, Vnic vnic, int cid,
                                                 long timestamp,
                                                 String hostMoref, NSXTMPNode nsxtmpNode, VirtualHostSwitch virtualHostSwitch,
                                                 VirtualSwitchPort vdsVsp,
                                                 ISession session) throws Exception {
        String hostDeviceVendorId = VfConfigStoreUtils.getVendorIdFromMk(deviceModelKey, configStore);
        // The manager id scopes both the host device and the MP-node port guid.
        NSXTManager nsxtManager = (NSXTManager) session.get(nsxtmpNode.getManager().getModelKey(), _can).get();
        String managerId = nsxtManager.getManagerId();
        Device hostDevice = new Device(deviceModelKey.getKey(),
                Device.generateDeterministicUuid(String.valueOf(cid)), deviceName,
                managerId, DeviceType.DT_HOST,
                VendorType.vmware.name(), "NSX", null, String.valueOf(timestamp));
        DdmApi.setVendorIdOverride(hostDevice, hostDeviceVendorId);
        DdmApi.setHypervisor(hostDevice, hostMoref);
        SessionUtils sessionUtils = new SessionUtils(session);

        // Port guid comes from the vnic's own guid under the manager id, so each vnic yields one
        // MP-node-side port.
        String portGuid = new GenericGuid(vnic.getObjectGuid(), managerId).getGuid();
        VirtualSwitchPort vsp = (VirtualSwitchPort) sessionUtils.getOrCreateObject(cid, portGuid,
                ObjectType.VIRTUAL_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());

        // The port belongs to the MP node, not to the VDS host switch, and records the vnic as its
        // numbered interface.
        vsp.setDevice(new Reference(nsxtmpNode.getModelKey()));
        vsp.setVendorId(vnic.getNicId());
        vsp.setName(vnic.getInterfaceName());
        vsp.setNumberedInterface(new Reference(vnic.getModelKey()));
        vsp.setIpAddresses(vnic.getIpAddresses());
        // The VDS port's id is looked up or allocated from its guid, because that port is stored
        // only later, in handleVnicPort after this method returns.
        long vdsVspId = configStore.getOrCreateObjectId(cid, vdsVsp.getObjectGuid()).get();
        vsp.setSwitchPortBase(new Reference(new ModelKey(cid, ObjectType.VIRTUAL_SWITCH_PORT_VALUE, vdsVspId)));

        storePort(cid, nsxtmpNode, vsp, session);
        // The MP node is placed on the same host as the VDS host switch it hangs off.
        nsxtmpNode.setHost(virtualHostSwitch.getHost());
        // From the MP node's side the neighbor is the host switch and the VDS port name.
        Neighbor neighbor = new Neighbor(virtualHostSwitch.getName(), vdsVsp.getName());
        String intfName = vnic.getInterfaceName();
        String hardwareAddress = vnic.getPhysicalAddress();
        // getNetworkAddresses may return null; each use below guards for that by passing null key
        // and list.
        Pair<String, List<String>> networkAddresses = VeriflowVmwareConverterUtils.getNetworkAddresses(vnic.getIPv4Addresses());
        String contextMk = getMkString(vsp.getNumberedInterface());
        VeriflowVmwareConverterUtils.createInterface(hostDevice, vsp.getModelKey().getKey(), intfName, hardwareAddress,
                networkAddresses == null ? null : networkAddresses.getKey(),
                networkAddresses == null ? null : networkAddresses.getValue(),
                true, false, 0, null, null, neighbor,
                virtualHostSwitch.getModelKey().getKey(), null,
                false, null, null, contextMk);

        hostDevice.addLogicalConsumeInterfaces();

        // Default routing is set only when the vnic's VM has a route config; the gateway MAC is
        // resolved through the vnic.
        ModelKey vnicMk = vnic.getVirtualMachine().getModelKey();
        VirtualMachineData vm = (VirtualMachineData) session.get(vnicMk, _can).get();
        IpRouteConfig routeConfig = vm.getRouteConfig();
        if (routeConfig != null) {
            String defaultGateway = routeConfig.getDefaultGateway();
            VeriflowVmwareConverterUtils.updateDefaultRoutingAndConsumeBehavior(hostDevice,
                    defaultGateway,
                    VeriflowVmwareConverterUtils.getDefaultGatewayMacAddress(session, vnic, defaultGateway),
                    intfName, 0,
                    networkAddresses == null ? null : networkAddresses.getKey(),
                    networkAddresses == null ? null : networkAddresses.getValue(),
                    hardwareAddress, false, false, contextMk);
        }

        // ARP entries for VMs on the same layer-2 network are added before validation, so the
        // stored device already contains them.
        VeriflowVmwareConverterUtils.addArpEntriesForVMsOnSameL2(session, vnic, hostDevice);
        hostDevice.inferAndUpdateSupplementaryInformationAndValidate(true, false);
        // The device is stored as a vendor object at the session time; the returned port becomes
        // the VDS port's switchPortBase.
        VfConfigStoreUtils.storeDeviceAsVendorObject(cid, hostDevice, timestamp, configStore);
        return vsp;
    }

    /**
     * Gets the peer switch and peer port modelkey from edge transport node.
     */
    @VisibleForTesting
    public Pair<ModelKey, ModelKey> getPeerSwitchAndPortMkForNSXTEdge(int cid, NSXTTransportNode edgeTransportNode,
                                                                      NSXTHostVirtualSwitch selectedHVS,
                                                                      String uplinkIntfName) throws Exception {
        // Both keys are derived from guids without reading the objects, and ids are allocated if
        // absent, so this returns keys even before the NVDS switch or port exists. It returns null
        // only when the fabric node id has no guid; when several guids exist the first is used.
        ModelKey fabricNodeMk = edgeTransportNode.getFabricNode().getModelKey();
        List<String> fabricNodeGuids = configStore.getObjectGUIDForId(cid,
                fabricNodeMk.getObjectId()).get();
        if (NullOrEmpty.isTrue(fabricNodeGuids)) {
            return null;
        }
        String fabricNodeGuid = fabricNodeGuids.get(0);
        String vrniHostSwitchGuid = selectedHVS.getObjectGuid();
        // The host switch guid is rebuilt from the NSX-T host switch guid with suffix "VF", so the
        // key matches across runs for the same switch.
        String vfHostSwitchGuid = generateVeriflowGuid(vrniHostSwitchGuid, "VF");
        Long vfHostSwitchOid = configStore.getOrCreateObjectIdWithStatus(cid, vfHostSwitchGuid).get().getKey();
        ModelKey nvdsHostVirtualSwitchMk = ModelKey.create(cid,
                ObjectType.VIRTUAL_HOST_SWITCH, vfHostSwitchOid);

        // The port guid is chained from the fabric node guid and uplink name to a pnic guid, then
        // to a PT_VMNIC virtual switch port guid.
        String pnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(
                fabricNodeGuid, uplinkIntfName);
        String nvdsVspGuid = VeriflowNsxTProgram.getVirtualSwitchPortGuid(pnicGuid, Port.PortType.PT_VMNIC);
        Long nvdsOid = configStore.getOrCreateObjectIdWithStatus(cid, nvdsVspGuid).get().getKey();
        ModelKey nvdsPortMk = ModelKey.create(cid, ObjectType.VIRTUAL_SWITCH_PORT, nvdsOid);
        return Pair.of(nvdsHostVirtualSwitchMk, nvdsPortMk);
    }

    /**
     * Selects the first host switch of the edge transport node whose active pnics include the given edge uplink.
     */
    private NSXTHostVirtualSwitch selectNsxtHostVirtualSwitch(IReadSession session, String edgeUplinkIntfName,
                                                              NSXTTransportNode edgeTransportNode) throws Exception {
        // "First" follows the iteration order of the transport node's host switch set; every
        // referenced host switch must be readable, as the result is dereferenced without a null
        // check.
        Set<Reference> hostSwitches = edgeTransportNode.getHostSwitches();
        NSXTHostVirtualSwitch selectedHVS = null;
        for (Reference hostSwitchRef : hostSwitches) {
            NSXTHostVirtualSwitch nsxtHVS = (NSXTHostVirtualSwitch) session.get(hostSwitchRef.getModelKey(), _can).get();
            if (nsxtHVS.getActivePnicDeviceKey().contains(edgeUplinkIntfName)) {
                selectedHVS = nsxtHVS;
                break;
            }
        }
        // Null when no host switch lists the uplink among its active pnic device keys.
        return selectedHVS;
    }

    /**
     * Fills a VDS port for a VM vnic in one of three cases chosen from data. If data maps the vnic
     * to an MP node, a separate MP-node device is built. If data maps it to an edge transport
     * node, the port links to the NVDS uplink port. Otherwise it is an ordinary VM port carrying
     * the vnic's MAC and IPs. Any failed lookup adds dvPortKey to unresolvedPorts and returns
     * before the port is stored or an interface is created.
     */
    protected void handleVnicPort(Vnic vnic, VirtualSwitchPort vsp, String dvPortKey,
                                  @Nullable VeriflowNsxTMpNodesData.DvsNsxNodesData data,
                                  Device switchDevice, VirtualHostSwitch hostSwitch, String hostMor,
                                  int nativeVlan, boolean linkUp, boolean isTrunk, String portGroupKey,
                                  List<IdRange> vlanRanges, Set<NSXTMPNode> mpNodesToUpdate,
                                  Set<String> unresolvedPorts,
                                  int customerId, ISession session) throws Exception {
        // The VM name drives the port name and is also saved on the port.
        String vmName = (String) session.retrieve(vnic.getVirtualMachine().getModelKey(),
                BaseCoreEntity.PropertyName._name.name()).get();
        boolean isConnectedToMpNode = false;
        // This flag only changes how the port is named; it is true only when data maps the vnic to
        // an NSXT_MP_NODE.
        if (data != null && data.containsVnic(vnic.getModelKey())
                && data.getNodeModelKey(vnic.getModelKey()).getObjectType() == ObjectType.NSXT_MP_NODE_VALUE) {
            isConnectedToMpNode = true;
        }
        String vspName = VeriflowVmwareConverterUtils.getVspName(vmName, vnic, isConnectedToMpNode);

        vsp.setName(vspName);
        vsp.setVmName(vmName);
        vsp.setNumberedInterface(new Reference(vnic.getModelKey()));

        // Built once from the vnic key and attached to every MAC entry this call adds to
        // switchDevice.
        ContextEntry vspContextEntry = createMkContextEntry(vsp.getNumberedInterface());
        Neighbor neighbor = null;
        String nextHopDeviceId = null;
        // A vnic mapped to an object that is neither an MP node nor a transport node gets no MAC
        // entries or neighbor, but the port is still stored below.
        if (data != null && data.containsVnic(vnic.getModelKey())) {
            ModelKey mpNodeMk = data.getNodeModelKey(vnic.getModelKey());

            //VNIC is On NSXTMPNode
            if (mpNodeMk.getObjectType() == ObjectType.NSXT_MP_NODE_VALUE) {
                logger.info("Processing vnic for nsxt mp node {}", mpNodeMk);
                NSXTMPNode nsxtmpNode = getNsxTMpNode(mpNodeMk, session);
                if (nsxtmpNode == null) {
                    unresolvedPorts.add(dvPortKey);
                    return;
                }

                // Creates the MP-node device and its port; that port becomes this VDS port's base,
                // linking the two ports to each other.
                VirtualSwitchPort hostVsp = createMpNodeDevice(nsxtmpNode.getName(), mpNodeMk,
                        vnic, customerId, session.getSessionInitTime(),
                        hostMor, nsxtmpNode, hostSwitch, vsp, session);
                neighbor = new Neighbor(nsxtmpNode.getName(), vnic.getInterfaceName());
                nextHopDeviceId = mpNodeMk.getKey();
                vsp.setSwitchPortBase(new Reference(hostVsp.getModelKey()));
                // The MP node was changed by createMpNodeDevice (new port reference, host) but not
                // stored, so the caller must persist the collected nodes.
                mpNodesToUpdate.add(nsxtmpNode);
                // The vnic MAC is learned on this port at the native VLAN.
                MacTableEntry macTableEntry = new MacTableEntry(vnic.getPhysicalAddress(), vsp.getName(), nativeVlan);
                DdmApi.addMacTableEntry(switchDevice, macTableEntry, vspContextEntry);
            } else if (mpNodeMk.getObjectType() == ObjectType.NSXT_TRANSPORT_NODE.getNumber()) {
                logger.info("Processing vnic for edge transport node {}", mpNodeMk);
                NSXTTransportNode edgeTransportNode = (NSXTTransportNode) session.get(mpNodeMk, _can).get();
                if (edgeTransportNode == null) {
                    logger.error("Edge TN node found for mk {}", mpNodeMk);
                    unresolvedPorts.add(dvPortKey);
                    return;
                }
                //Edge uplink name is derived from the vnic id offset by 4001
                String edgeUplinkIntfName = "fp-eth" + (Integer.parseInt(vnic.getNicId()) - 4001);

                NSXTHostVirtualSwitch selectedHVS = selectNsxtHostVirtualSwitch(session, edgeUplinkIntfName, edgeTransportNode);
                if (selectedHVS == null) {
                    logger.error("No HVS selected for vnic {} and transport node {}", vnic.getModelKey(), mpNodeMk);
                    unresolvedPorts.add(dvPortKey);
                    return;
                }
                logger.info("Selected HVS {} for vNIC {}, nicId {}",
                        selectedHVS.getModelKey(), vnic.getModelKey(), vnic.getNicId());
                // Only the key of the peer switch is used as next hop; names are read from the
                // session.
                Pair<ModelKey, ModelKey> mks = getPeerSwitchAndPortMkForNSXTEdge(customerId,
                        edgeTransportNode, selectedHVS, edgeUplinkIntfName);
                if (mks == null) {
                    logger.error("No peer switch and port found for vnic {} and transport node {}", vnic.getModelKey(), mpNodeMk);
                    unresolvedPorts.add(dvPortKey);
                    return;
                }

                ModelKey peerSwitchMk = mks.getLeft();
                ModelKey peerPortMk = mks.getRight();
                logger.info("setting peer port {}, peer device {}", peerPortMk, peerSwitchMk);
                nextHopDeviceId = peerSwitchMk.getKey();
                // getUnchecked rethrows lookup failures as unchecked exceptions; a missing object
                // yields a null name in the neighbor.
                String peerSwitchName = (String) Futures.getUnchecked(session.retrieve(peerSwitchMk,
                        BaseCoreEntity.PropertyName._name.name()));
                String peerIntfName = (String) Futures.getUnchecked(session.retrieve(peerPortMk,
                        BaseCoreEntity.PropertyName._name.name()));
                neighbor = new Neighbor(peerSwitchName, peerIntfName);
                // The VDS port's base becomes the NVDS uplink port of the edge, mirroring how a
                // pnic port points at its physical peer.
                vsp.setSwitchPortBase(new Reference(peerPortMk));

                //set mac table entries for vmknics if they exist, using the transport vlan for trunk ports
                for (Reference vmknicRef : selectedHVS.getVmknics()) {
                    logger.info("HVS {} is an overlay network...", selectedHVS.getModelKey());
                    Vmknic vmknic = (Vmknic) session.get(vmknicRef.getModelKey(), _can).get();
                    if (vmknic != null) {
                        String mac = vmknic.getPhysicalAddress();
                        int vlan = nativeVlan;

                        //Transport VLAN is required only if its host trunk
                        if (isTrunk) {
                            ModelKey transportVlanMk = selectedHVS.getTransportVlan().getModelKey();
                            VlanLayer2Network transportL2 = (VlanLayer2Network) session.get(transportVlanMk, _can).get();
                            if (transportL2 == null) {
                                logger.info("Transport VLAN not found skipping it. transportL2 mk {}, VMKNIC MK {}",
                                        transportVlanMk, vmknic.getModelKey());
                                // Skips only this vmknic; the others still get entries.
                                continue;
                            }
                            // For example network id "120" on a trunk puts the entry on VLAN 120,
                            // while "0" keeps the native VLAN; a non-numeric id throws.
                            final int transportVlan = Integer.parseInt(transportL2.getBackingNetwork().getNetworkId());
                            if (transportVlan != 0) {
                                vlan = transportVlan;
                            }
                        }
                        MacTableEntry macTableEntry = new MacTableEntry(mac, vsp.getName(), vlan);
                        DdmApi.addMacTableEntry(switchDevice, macTableEntry, vspContextEntry);
                    }
                }

                //Add service router interface mac entries if the host switch has no vmknics
                //or is part of more than one transport zone
                if (NullOrEmpty.isTrue(selectedHVS.getVmknics()) || selectedHVS.getTransportZones().size() > 1) {
                    Set<Reference> serviceRouters = edgeTransportNode.getServiceRouters();
                    if (serviceRouters.isEmpty()) {
                        logger.info("No service routers set in transport node {}", edgeTransportNode.getModelKey());
                    }
                    for (Reference r : serviceRouters) {
                        NSXTServiceRouter sr = (NSXTServiceRouter) session.get(r.getModelKey(), _can).get();
                        // Missing routers and tier-1 routers contribute no entries.
                        if (sr == null || sr.getSubTypesEnum().contains(ObjectType.NSXT_TIER1_ROUTER)) {
                            logger.info("Service router not found or is tier1 router for mk {}", r.getModelKey());
                            continue;
                        }
                        for (Reference ri : sr.getRouterInterfaces()) {
                            RouterInterface inf = (RouterInterface) session.get(ri.getModelKey(), _can).get();
                            // Interfaces without an L2 network, or attached to an NSX-T L2 network
                            // directly, are skipped.
                            if (inf == null || inf.getLayer2Network() == null ||
                                    inf.getLayer2Network().getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK.getNumber()) {
                                continue;
                            }
                            logger.info("Setting mac entry for interface {}, mac {}", inf.getModelKey(), inf.getPhysicalAddress());

                            /*
                             For trunk ports take the vlan from the interface's l2 network whose uplink teaming
                             policy keeps the edge uplink active; skip the entry if there is none.
                            */
                            int vlan = nativeVlan;
                            boolean skipMacEntry = false;
                            if (isTrunk) {
                                // Walks from the interface via switchPortBase.layer2Network, keeps
                                // NSX-T L2 networks that pass the teaming check, then follows
                                // vlanLayer2Network and takes the first result.
                                PathProcessorBuilder p = new PathProcessorBuilder(new ModelGraph(session, StoreProgramLibrary.schema));
                                Processor<Vertex, Vertex> x = p.start(inf.getModelKey().getKey())
                                        .rel("switchPortBase.layer2Network").filterFunction(element -> {
                                            Vertex vertex = (Vertex) element;
                                            // Vertices without a loaded entity are filtered out
                                            // rather than cast.
                                            if (vertex.getRawElement() == null) {
                                                return false;
                                            }
                                            NSXTLayer2Network nsxtL2Network = (NSXTLayer2Network) vertex.getRawElement();
                                            return checkActiveUplinkTeamingPolicyExists(
                                                    edgeUplinkIntfName, selectedHVS, nsxtL2Network);
                                        }).rel("vlanLayer2Network").build();
                                Layer2Network network = (Layer2Network) new EntityUtils().first(x);
                                // Only a VLAN L2 network supplies the VLAN; anything else drops
                                // this MAC entry for a trunk port instead of falling back to the
                                // native VLAN.
                                if (network != null && network.getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE) {
                                    int transportVlan = Integer.parseInt(network.getBackingNetwork().getNetworkId());
                                    if (transportVlan != 0) {
                                        vlan = transportVlan;
                                    }
                                    logger.info("Setting vlan {} from l2 network of interface {}", vlan, inf.getModelKey());
                                } else {
                                    skipMacEntry = true;
                                }
                            }
                            // For access ports skipMacEntry stays false, so the entry is always
                            // added at the native VLAN.
                            if (!skipMacEntry) {
                                MacTableEntry macTableEntry = new MacTableEntry(inf.getPhysicalAddress(),
                                        vsp.getName(), vlan);
                                DdmApi.addMacTableEntry(switchDevice, macTableEntry, vspContextEntry);
                            }
                        }
                    }
                }
            }
        } else {
            // Only ordinary VM vnics put their own MAC and IPs on the VDS port; MP and edge ports
            // leave them as createVirtualSwitchPort set them.
            vsp.setPhysicalAddress(vnic.getPhysicalAddress());
            vsp.setIpAddresses(vnic.getIpAddresses());
            MacTableEntry macTableEntry = new MacTableEntry(vnic.getPhysicalAddress(), vsp.getName(), nativeVlan);
            DdmApi.addMacTableEntry(switchDevice, macTableEntry, vspContextEntry);
        }
        // Reached on every path that did not return early; the port is stored and referenced
        // before its key is used for the interface.
        storePort(customerId, hostSwitch, vsp, session);
        logger.info("Storing virtual switch port {} with MK {}", vsp.getName(), vsp.getModelKey().getKey());
        // The interface carries no MAC or IPs; neighbor and next hop are set only for the MP node
        // and edge cases.
        VeriflowVmwareConverterUtils.createInterface(switchDevice, vsp.getModelKey().getKey(), vsp.getName(),
                null, null, null, linkUp, isTrunk, nativeVlan,
                vlanRanges, portGroupKey, neighbor, nextHopDeviceId,
                null, false, null, null, getMkString(vsp.getNumberedInterface()));
    }

    /**
     * True when the L2 network has no teaming policy or the host switch has no named policies.
     * Otherwise the first named policy whose policy key equals the L2 network's policy decides, by
     * whether the edge uplink is among its active uplinks. It is false when no named policy
     * matches. For example a policy listing active uplinks "fp-eth0" and "fp-eth1" accepts
     * "fp-eth1" and rejects "fp-eth2".
     */
    private boolean checkActiveUplinkTeamingPolicyExists(String edgeUplinkIntfName, NSXTHostVirtualSwitch hostVirtualSwitch, NSXTLayer2Network nsxtLayer2Network) {
        //If the l2 network's teaming policy on the host switch does not have the edge uplink
        //as an active uplink, the connection is skipped
        if (nsxtLayer2Network.getUplinkTeamingPolicy() != null && !NullOrEmpty.isTrue(hostVirtualSwitch.getNamedTeamPolicies())) {
            ModelKey l2UplinkPolicyMk = nsxtLayer2Network.getUplinkTeamingPolicy().getModelKey();
            for (NSXTTransportNodeTeamPolicy teamPolicy : hostVirtualSwitch.getNamedTeamPolicies()) {
                if (teamPolicy.getPolicy().getModelKey().equals(l2UplinkPolicyMk)) {
                    return teamPolicy.getActiveUplinks().contains(edgeUplinkIntfName);
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fills a host vmknic port: copies the vmknic's addresses onto the port, sets default routing
     * and consume behavior on the switch device, stores the port and adds a numbered interface
     * named portName. The host's route config must be present, since its gateway is read without a
     * null check.
     */
    protected void handleVmknicPort(Vmknic vmknic, VirtualSwitchPort vsp, String overrideVspName,
                                    HostData host, Device switchDevice, VirtualHostSwitch hostSwitch,
                                    String portName, int nativeVlan, boolean linkUp, boolean isTrunk,
                                    String portGroupKey, List<IdRange> vlanRanges,
                                    int customerId, ISession session) throws Exception {
        vsp.setIpAddresses(vmknic.getIpAddresses());
        vsp.setPhysicalAddress(vmknic.getPhysicalAddress());
        vsp.setNumberedInterface(new Reference(vmknic.getModelKey()));

        // Without an override the name set by createVirtualSwitchPort is kept.
        if (overrideVspName != null) {
            vsp.setName(overrideVspName);
        }
        Pair<String, List<String>> networkAddresses = VeriflowVmwareConverterUtils.getNetworkAddresses(vmknic.getIPv4Addresses());
        String macAddress = vmknic.getPhysicalAddress();
        String defaultGatewayIpAddress = host.getRouteConfig().getDefaultGateway();
        String defaultGatewayMacAddress = null;
        //only look up the gateway mac when the gateway is in the vmknic's subnet
        if (defaultGatewayIpAddress != null && vmknic.getIPv4Address() != null &&
                IpAddressUtils.isInRange(defaultGatewayIpAddress, vmknic.getIPv4Address())) {
            defaultGatewayMacAddress = VeriflowVmwareConverterUtils.getDefaultGatewayMacAddress(session,
                    vmknic, defaultGatewayIpAddress);
        }

        String contextMk = getMkString(vsp.getNumberedInterface());
        // Uses portName and the native VLAN, with the port's numbered-interface key as context for
        // the added behavior.
        VeriflowVmwareConverterUtils.updateDefaultRoutingAndConsumeBehavior(switchDevice,
                defaultGatewayIpAddress, defaultGatewayMacAddress,
                portName, nativeVlan,
                networkAddresses == null ? null : networkAddresses.getKey(),
                networkAddresses == null ? null : networkAddresses.getValue(),
                macAddress, true, true, contextMk);
        logger.info("Storing virtual switch port " + vsp.getName());
        storePort(customerId, hostSwitch, vsp, session);
        // Unlike vnic ports, this interface carries the vmknic MAC and IPv4 addresses.
        VeriflowVmwareConverterUtils.createInterface(switchDevice, vsp.getModelKey().getKey(), portName, macAddress,
                networkAddresses == null ? null : networkAddresses.getKey(),
                networkAddresses == null ? null : networkAddresses.getValue(),
                linkUp, isTrunk, nativeVlan, vlanRanges, portGroupKey,
                null, null, null, true, null, null, contextMk);
        // The port group key is registered as a logical consume interface on the switch device
        // after the interface exists.
        switchDevice.addLogicalConsumeInterfaces(portGroupKey);
    }

    /**
     * Fills an uplink pnic port and resolves its physical peer. A peer of type SWITCH_PORT becomes
     * neighbor and base only if its device type is supported for the customer. A peer of another
     * type on a UCS blade is resolved through the fabric extender path when that is enabled. If
     * that path finds no neighbor, portName is added to ignoreUplinkPortsForMacEntry so the caller
     * can leave it out of MAC entries.
     */
    protected void handlePnicPort(SwitchPort pnic, VirtualSwitchPort vsp, String vspOverrideName,
                                  Device switchDevice, VirtualHostSwitch hostSwitch, String portName,
                                  int nativeVlan, boolean linkUp, boolean isTrunk, String portGroupKey,
                                  List<IdRange> vlanRanges, int customerId, String lagIntfName,
                                  ISession session, Set<String> ignoreUplinkPortsForMacEntry) throws Exception {

        vsp.setNumberedInterface(new Reference(pnic.getModelKey()));
        vsp.setPhysicalAddress(pnic.getPhysicalAddress());
        if (vspOverrideName != null) {
            vsp.setName(vspOverrideName);
        }
        Neighbor neighbor = null;
        String nextHopDeviceId = null;
        Reference peerPortRef = pnic.getSwitchPortBase();
        // The branch is chosen by the object type in the peer reference; the second branch handles
        // any other non-null peer type.
        if (peerPortRef != null && peerPortRef.getModelKey().getObjectType() == ObjectType.SWITCH_PORT_VALUE) {
            SwitchPort peerPort = (SwitchPort) session.get(peerPortRef.getModelKey(), _can).get();
            if (peerPort != null) {
                String peerPortName = peerPort.getName();
                if (peerPort.getDevice() != null) {
                    BaseDataEntity device = (BaseDataEntity) session.get(peerPort.getDevice().getModelKey(), _can).get();
                    //Only a supported peer device becomes the neighbor and switch port base
                    if (VfSnapshotUtils.isSupportedDeviceType(peerPort.getDevice().getModelKey().getObjectType(),
                            customerId, configStore)) {
                        neighbor = new Neighbor(device.getName(), peerPortName);
                        vsp.setSwitchPortBase(peerPortRef);
                        nextHopDeviceId = device.getModelKey().getKey();
                    }
                    logger.info("Storing port " + vsp.getObjectGuid());
                }
            }
        } else if (peerPortRef != null) {
            SwitchPort peerPort = (SwitchPort) session.get(peerPortRef.getModelKey(), _can).get();
            //if peer device is cisco blade
            if (peerPort != null && peerPort.getDevice() != null &&
                    CiscoUtils.isUCSBladeDevice(peerPort.getDevice())) {
                // Fabric extender neighbor resolution is used only when enabled for the customer
                // in the session's config store.
                if (VfSnapshotUtils.isNavFexEnabled(customerId, session.getConfigStore())) {
                    VeriflowCiscoUcsUtils vfCiscoUcsUtils = new VeriflowCiscoUcsUtils(session);
                    VeriflowCiscoUcsUtils.NeighborDetails neighborDetails = vfCiscoUcsUtils.getNeighborDetails(pnic);
                    if (neighborDetails != null) {
                        neighbor = neighborDetails.getNeighbor();
                        nextHopDeviceId = neighborDetails.getNextHopDeviceId();
                        vsp.setSwitchPortBase(neighborDetails.getSwitchPortBase());
                    } else {
                        // Recorded by port name, matching the name used for the interface below.
                        ignoreUplinkPortsForMacEntry.add(portName);
                        logger.info("No peer port found on fex for {} port name {}, this port will not be added" +
                                "in device mac entry table", pnic.getModelKey(), portName);
                    }
                } else {
                    logger.info("No peer port found for port {}", pnic.getModelKey());
                }
            }
        }
        logger.info("Storing virtual switch port " + vsp.getName());
        storePort(customerId, hostSwitch, vsp, session);
        // The interface uses the pnic's MAC via the port, and lagIntfName is passed through so the
        // uplink can be tied to a link aggregation interface.
        VeriflowVmwareConverterUtils.createInterface(switchDevice, vsp.getModelKey().getKey(), portName, vsp.getPhysicalAddress(),
                null, null, linkUp, isTrunk, nativeVlan,
                vlanRanges, portGroupKey, neighbor, nextHopDeviceId,
                null, false, null, lagIntfName, getMkString(vsp.getNumberedInterface()));
    }

    /**
     * Splits a guid into manager id and vendor id, rebuilds an object guid from the suffix and
     * vendor id, and rescopes it under the same manager; the same input always yields the same
     * guid.
     */
    private String generateVeriflowGuid(String vrniGuid, String suffix) {
        Pair<String, String> managerVendorIdPair = VfConfigStoreUtils.getManagerVendorIdPair(vrniGuid);
        String managerId = managerVendorIdPair.getLeft();
        String vendorId = managerVendorIdPair.getRight();
        String vfHostSwitchGuid = VMwareModelUtils.getObjectGuid(suffix, vendorId);
        return new GenericGuid(vfHostSwitchGuid, managerId).getGuid();
    }

    /**
     * Adds an inventory change SDM for switch ports removed from the host switch since the previous snapshot.
     */
    public void createSwitchPortDeleteSdms(ModelKey hostSwitchMk, String hostMoref, IReadSession session,
                                           List<SelfDescribingMessageDO> sdms) throws Exception {
        // The previous state is read as of the session init time minus one.
        IReadSession oldSession = SessionFactory.getInstance().getReadSession(configStore, session.getSessionInitTime() - 1L);

        VirtualHostSwitch newVHS = (VirtualHostSwitch) session.get(hostSwitchMk, _can).get();
        // The new host switch must exist; when no old one exists the switch is new and there is
        // nothing to delete.
        VirtualHostSwitch oldVHS = (VirtualHostSwitch) oldSession.get(hostSwitchMk, _can).get();
        if (oldVHS == null) {
            return;
        }

        // Ports in the old list but not the new one, compared by Reference equality.
        Sets.SetView<Reference> toBeDeleted = Sets.difference(oldVHS.getSwitchPorts(), newVHS.getSwitchPorts());
        if (!toBeDeleted.isEmpty()) {
            Set<String> keys = toBeDeleted.stream().map(p -> p.getModelKey().getKey()).collect(Collectors.toSet());
            logger.info("send sdm for port deletion for keys {}", keys);
            // All removed keys go into a single message hashed by the host moref, stamped with the
            // current session time.
            sdms.add(createInventoryChangeSDM(hostMoref, session.getSessionInitTime(), keys));
        }
    }

    /**
     * keys must be non-empty, because the customer id is taken from the first key's model key. The
     * payload is the keys as a JSON list, converted to bytes with the platform default charset.
     */
    SelfDescribingMessageDO createInventoryChangeSDM(String hashKey, long timestamp, Set<String> keys) {
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        int cid = ModelKey.create(keys.iterator().next()).getCustomerId();
        return builder
                .setSourceId("VfDeviceConverter")
                .setCustomerId(cid)
                .setHashKey(hashKey)
                .setTimestamp(timestamp)
                .setType("com.pelvanix.model.inventory.change")
                .addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(Lists.newArrayList(keys)).getBytes()))
                .build();
    }

    /**
     * Looks up, without allocating, the host switch id whose vendor id combines the dvs moref and
     * host moref. For example "dvs-7" and "host-3" give "[dvs-7]-[host-3]" under the vCenter
     * manager id from the dvs guid. Returns null when the dvs has no guid or the device guid has
     * no id.
     */
    public ModelKey getVirtualHostModelKey(String dvsMk, String hostMor) throws Exception {
        ModelKey dvsModelKey = ModelKey.create(dvsMk);
        int cid = dvsModelKey.getCustomerId();
        List<String> guids = configStore.getObjectGUIDForId(cid, dvsModelKey.getObjectId()).get();
        if (guids.isEmpty()) {
            logger.error("No guids found for dvs mk {}", dvsModelKey);
            return null;
        }

        // When several guids exist only the first one from the iterator is used.
        String guid = guids.iterator().next();
        String dvsMor = VMwareModelUtils.getVendorIdFromObjectGuid(guid);
        String vcManagerId = VMwareModelUtils.getManagerIdFromObjectGuid(guid);
        String dvsHostDeviceVendorId = String.format("[%s]-[%s]", dvsMor, hostMor);
        final String deviceGuid = new GenericGuid(dvsHostDeviceVendorId, vcManagerId).getGuid();
        Long oid = configStore.getObjectId(cid, deviceGuid).get();
        if (oid != null) {
            return new ModelKey(cid, ObjectType.VIRTUAL_HOST_SWITCH.getNumber(), oid);
        } else {
            return null;
        }
    }

    /**
     * Builds the host switch entity and its Device for one host; neither is stored here. The same
     * guid is used for getOrCreateObject and for the id lookup, so the model key set below matches
     * the object. The Device id is that model key string.
     */
    protected Pair<VirtualHostSwitch, Device> getOrCreateDevices(String vendorId, String managerId, String name,
                                                                 ModelKey virtualSwitchMk,
                                                                 HostData host, ObjectType type,
                                                                 int cid, long timestamp, SessionUtils sessionUtils) throws Exception {

        String deviceGuid = new GenericGuid(vendorId, managerId).getGuid();
        VirtualHostSwitch hostSwitch = (VirtualHostSwitch) sessionUtils.getOrCreateObject(cid, deviceGuid,
                ObjectType.VIRTUAL_HOST_SWITCH, BaseCoreEntity.PropertyName._canonical.name());
        Long oid = configStore.getOrCreateObjectIdWithStatus(cid, deviceGuid).get().getKey();
        // Clearing the port list lets the following handle*Port calls rebuild it, so ports not
        // seen in this run drop off; createSwitchPortDeleteSdms detects exactly those.
        hostSwitch.setSwitchPorts(null);
        hostSwitch.setModelKey(new ModelKey(cid, ObjectType.VIRTUAL_HOST_SWITCH.getNumber(), oid));
        hostSwitch.setName(name);
        hostSwitch.setVendorType(VendorType.vmware.name());
        hostSwitch.setHost(new Reference(host.getModelKey()));
        hostSwitch.setVirtualSwitch(new Reference(virtualSwitchMk));
        hostSwitch.setType(type.getNumber());

        Device virtualSwitchDevice = new Device(hostSwitch.getModelKey().getKey(),
                Device.generateDeterministicUuid(String.valueOf(cid)), hostSwitch.getName(), managerId,
                DeviceType.DT_HOST_VDS, VendorType.vmware.name(), "NSX", null, String.valueOf(timestamp));
        DdmApi.setVendorIdOverride(virtualSwitchDevice, vendorId);
        // The hypervisor is the host's vendor id, and the system host name is the host's OS host
        // name.
        DdmApi.setHypervisor(virtualSwitchDevice, host.getVendorId());
        DdmApi.setSystemHostName(virtualSwitchDevice, host.getOSHostName());
        // The domain name is set only when the host has a DNS config; otherwise it is logged and
        // left unset.
        if (host.getDnsConfig() != null) {
            DdmApi.setSystemDomainName(virtualSwitchDevice, host.getDnsConfig().getDomainName());
        } else {
            logger.warn("DNS config not set in host {}", host.getModelKey());
        }
        return Pair.of(hostSwitch, virtualSwitchDevice);
    }

    /**
     * Finalizes the Device, stores it as a vendor object at the session time, then stores the host
     * switch, which persists the port references appended by storePort.
     */
    protected void updateStatisticsAndStoreDeviceObjects(Device switchDevice, VirtualHostSwitch hostSwitch,
                                                         int customerId, ISession session) throws Exception {
        VeriflowVmwareConverterUtils.updateInPortBehavior(switchDevice);
        switchDevice.inferAndUpdateSupplementaryInformationAndValidate(true, false);
        VfConfigStoreUtils.storeDeviceAsVendorObject(customerId, switchDevice,
                session.getSessionInitTime(), configStore);
        session.store(customerId, _can, hostSwitch, debugContext);
    }

    /**
     * Equality and hash use only the name, so groups with the same name but different active or
     * standby ports count as duplicates in sets and maps.
     */
    @Data
    @AllArgsConstructor
    @EqualsAndHashCode(of = "name")
    protected static class PortGroup {
        private String name;
        private List<String> activePorts;
        private List<String> standbyPorts;
    }

    /**
     * Immutable port settings read from a DVPort or given directly; equality covers all five
     * fields.
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    protected static class DVPortProps {
        private final String portName;
        private final boolean linkUp;
        private final boolean isTrunk;
        private final List<IdRange> vlanRanges;
        private final int nativeVlan;

        public DVPortProps(DVPort dvPort) {

            // for VM vnic ports use the dvPort key, else use the connectee nic key
            if (dvPort.getConnectee().getNicType()
                    .equals(DistributedVirtualSwitchPortConnecteeConnecteeType.VM_VNIC.value())) {
                portName = dvPort.getKey();
            } else {
                portName = dvPort.getConnectee().getNicKey();
            }
            linkUp = dvPort.getState().getLinkUp();
            isTrunk = dvPort.getState().getTrunkingMode();
            vlanRanges = new ArrayList<>();
            for (Vlan vlan : dvPort.getState().getVlanList()) {
                // A VLAN bound of 0 becomes 1, so {0,0} becomes 1-1 and {0,10} becomes 1-10.
                int vlanStart = vlan.getStart() == 0 ? 1 : vlan.getStart();
                int vlanEnd = vlan.getEnd() == 0 ? 1 : vlan.getEnd();
                vlanRanges.add(new IdRange(vlanStart, vlanEnd));
            }
            // Only an access port with exactly one range takes that range's start, so access
            // 100-100 gives 100 and access 100-200 also gives 100. Trunks, or any other number of
            // ranges, give 1.
            nativeVlan = !isTrunk && vlanRanges.size() == 1
                    ? vlanRanges.get(0).getStart() : 1;
        }

        /**
         * Values are taken as given, with no VLAN normalization, and the caller's list is kept
         * rather than copied.
         */
        public DVPortProps(String portName, boolean linkUp, boolean isTrunk,
                           List<IdRange> vlanRanges, int nativeVlan) {
            this.portName = portName;
            this.linkUp = linkUp;
            this.isTrunk = isTrunk;
            this.vlanRanges = vlanRanges;
            this.nativeVlan = nativeVlan;
        }
    }

    /**
     * Null-safe key string of a reference; used as the context key for interfaces and behaviors.
     */
    @Nullable
    protected String getMkString(@Nullable Reference ref) {
        return ref != null ? ref.getModelKey().getKey() : null;
    }

    @Nullable
    protected ContextEntry createMkContextEntry(@Nullable Reference ref) {
        return VeriflowVmwareConverterUtils.createMkContextEntry(getMkString(ref));
    }
}
