/*
 * Builds the port model for one NSX-T node (a host or another fabric node). It finds the
 * NSX-managed vnics on the node's VMs and groups them by transport zone. It collects the router
 * devices whose gateway interfaces cover those vnic addresses, widens that set through
 * tier-0/tier-1 links, and gathers router interfaces from distributed routers and, on non-HOST
 * nodes, from service routers placed on that node. Router interfaces, vmknics, physical uplinks
 * and vnics then each become a Port message backed by a VirtualSwitchPort stored through the
 * session. The public methods fill caller-owned sets, maps and lists in place, so
 * populateVnicMapping must run before createVnicPorts reads tzVnicMap. Separate helpers read,
 * write and delete a manager's device key set in the config key-value store, or rebuild it by
 * matching object guids.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericNetworkInterface;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualSwitchPort;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.veriflow.core.Neighbor;
import com.pelvanix.model.vmware.nsxt.core.NSXTDistributedRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.vf.Port;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one session and a SessionUtils over it. Most entity reads fetch the canonical property and
 * block on the returned future with get(), so every method runs synchronously on the caller's
 * thread.
 */
public class VeriflowNsxTProgramUtils {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowNsxTProgram.class.getName());
    /**
     * Key-value store key template. The manager model key's string form fills %s, so each NSX-T
     * manager has its own entry, shared by getVfDeviceMksFromKV, storeVfDeviceMksToKV and
     * deleteVfDeviceMksFromKV.
     */
    private static final String MANAGER_DEVICE_MKS_KEY = "NsxTDeviceMks-%s";

    private final ISession session;
    /**
     * Built on the same session. It is used to get or create VirtualSwitchPort objects and model
     * keys by guid, and to build references from guids.
     */
    private final SessionUtils sessionUtils;

    public VeriflowNsxTProgramUtils(ISession session) {
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }

    /*
     *  find all vnics running on the host, find all routers linked to vnics
     */
    public void findEntitiesOnHostNode(HostData hostData, Set<ModelKey> hostRouters, Map<ModelKey, Set<ModelKey>> tzVnicMap)
            throws Exception {
        // Neither output collection is cleared here, so results accumulate if the same collections
        // are passed for several hosts; the logged count is the size of the whole hostRouters set.
        logger.info("Finding vnics and corresponding RI, VRFs for host {}", hostData.getModelKey());

        // get all nsx managed vnics
        Set<Vnic> nsxManagedVnic = getNsxManagedVnics(hostData);

        // populate hostRouters and ri mapping
        populateVnicMapping(nsxManagedVnic, hostRouters, tzVnicMap);

        logger.info("Done for host {}, count of VRFs connected to vm on this host {}", hostData.getModelKey(), hostRouters.size());
    }

    /**
     * Populate hostRouters and ri mapping
     */
    public void populateVnicMapping(Set<Vnic> nsxManagedVnic, Set<ModelKey> hostRouters, Map<ModelKey, Set<ModelKey>> tzVnicMap) {
        // Each vnic runs inside its own try, so a failed lookup for one vnic is logged and the
        // rest are still processed. The vnic is added to tzVnicMap before any router match is
        // tried, so a vnic with no matching router interface still gets a port later through
        // createVnicPorts.
        nsxManagedVnic.forEach(vnic -> {
            try {
                IpV4Address ipV4Address = vnic.getIPv4Address();
                // A vnic without a usable IPv4 address is dropped entirely: it is not put in
                // tzVnicMap and adds no router.
                if (ipV4Address == null || NullOrEmpty.isTrue(ipV4Address.getIpAddress())) {
                    logger.error("no valid ip4 address of vnic found {}", vnic.getModelKey());
                    return;
                }
                String vnicIpAddress = ipV4Address.getIpAddress();
                // The cast to NSXTLayer2Network relies on the caller's filtering. When called
                // through findEntitiesOnHostNode, getNsxManagedVnics has kept only vnics whose L2
                // key has the NSXT_L2_NETWORK object type. A null result means the L2 is not
                // stored yet.
                NSXTLayer2Network l2 = (NSXTLayer2Network) session.get(vnic.getLayer2Network().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();

                if (l2 == null) {
                    logger.info("L2 is not created yet so skipping it. L2 mk {}", vnic.getLayer2Network().getModelKey());
                    return;
                }

                Reference logicalSwitch = l2.getLogicalSwitch();
                NSXTLogicalSwitch nsxtLogicalSwitch = (NSXTLogicalSwitch) session
                        .get(logicalSwitch.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

                // The zone is reached as vnic L2, then logical switch, then transport zone
                // reference. A switch without a zone skips the vnic before it is mapped.
                Reference transportZoneRef = nsxtLogicalSwitch.getTransportZone();
                if (transportZoneRef == null) {
                    logger.warn("TZ not set in LS {}", logicalSwitch.getModelKey());
                    return;
                }
                // The set for a zone is created on the first vnic seen in that zone. Because it is
                // a set, a vnic that appears twice is recorded once.
                Set<ModelKey> vnicMks = tzVnicMap.computeIfAbsent(transportZoneRef.getModelKey(), T -> new HashSet<>());
                vnicMks.add(vnic.getModelKey());

                // Only gateway interfaces attached to the vnic's own L2 are checked.
                // IpAddressUtils.isInRange tests the vnic address against each interface address,
                // and every match adds that interface's router device.
                Set<Reference> gatewayRouterNetworkInterfaces = l2.getGatewayRouterNetworkInterfaces();
                for (Reference ref : CollectionUtils.emptyIfNull(gatewayRouterNetworkInterfaces)) {
                    RouterInterface ri = (RouterInterface) session.get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (ri == null) {
                        logger.info("RI is not created yet so skipping it. RI mk {}", ref.getModelKey());
                        continue;
                    }
                    Set<IpAddress> ipAddresses = ri.getIpAddresses();
                    ipAddresses.forEach(range -> {
                        if (IpAddressUtils.isInRange(vnicIpAddress, range)) {
                            logger.info("RI and VNIC ipaddress in range IPAddress {}, RI {}, VNIC {}",
                                    vnicIpAddress, ref.getModelKey(), vnic.getModelKey());
                            // hostRouters is a set, so several matching interfaces on one router
                            // add a single key.
                            hostRouters.add(ri.getRouterDevice().getModelKey());
                        }
                    });
                }
            } catch (Exception e) {
                logger.error("Failed to populate mapping for vnic {}", vnic.getModelKey(), e);
            }
        });
    }

    /**
     * Resolves the host's VM references, dropping null references and unresolved VMs. It then
     * loads each vnic and keeps only those whose L2 reference is an NSX-T L2 network.
     */
    private Set<Vnic> getNsxManagedVnics(HostData hostData) throws Exception {
        Set<Vnic> nsxManagedVnic = new HashSet<>();
        EntityUtils entityUtils = new EntityUtils();
        List<VirtualMachineData> vms = entityUtils.resolveReferencesRemoveNull(CommonUtils.removeNulls(hostData.getVirtualMachines()), session);
        for (VirtualMachineData vm : vms) {
            for (Reference vnicRef : CommonUtils.removeNulls(vm.getVnics())) {
                Vnic vnic = (Vnic) session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vnic == null) {
                    logger.info("Vnic is not created yet so skipping it. vnic mk {}", vnicRef.getModelKey());
                    continue;
                }
                // Vnics on any other kind of L2 are skipped here, which is what lets
                // populateVnicMapping cast the L2 to NSXTLayer2Network.
                if (vnic.getLayer2Network() == null ||
                        vnic.getLayer2Network().getModelKey().getObjectType() != ObjectType.NSXT_L2_NETWORK.getNumber()) {
                    logger.info("L2 is not set or not of NSXT L2 in vnic skipping it. vnic mk {}", vnicRef.getModelKey());
                    continue;
                }
                nsxManagedVnic.add(vnic);
            }
        }
        logger.info("Done for host {}, count of nsx managed vnics on this host {}", hostData.getModelKey(), nsxManagedVnic.size());
        return nsxManagedVnic;
    }

    /**
     * Finding all linked routers of all routers getting used by vms on host and tier0 and tier1
     */
    public Set<ModelKey> getAllRouters(Set<ModelKey> routersOnTN) {
        // Widens each router to its tier group. A tier-0 adds itself and all its linked routers. A
        // tier-1 adds itself, its first linked router (used as the tier-0), and every router
        // linked to that tier-0. Example: input {T1a}, T1a linked to T0, T0 linked to {T1a, T1b}
        // gives {T1a, T0, T1b}.
        Set<ModelKey> routerMKs = new HashSet<>();
        for (ModelKey rdMk : CollectionUtils.emptyIfNull(routersOnTN)) {
            // Routers already collected through an earlier expansion are not fetched again. In the
            // example, a T1b later in the input is skipped because T0's expansion already added
            // it.
            if (routerMKs.contains(rdMk)) {
                continue;
            }
            try {
                NSXTRouterDevice routerDevice = (NSXTRouterDevice) session
                        .get(rdMk, BaseCoreEntity.PropertyName._canonical.name()).get();

                if (routerDevice == null) {
                    logger.warn("NSXTRouterDevice not present skipping. router device {}", rdMk);
                    continue;
                }
                boolean isTier0Router = "TIER0".equals(routerDevice.getType());
                // The router is added before its links are followed, so it stays in the result
                // even if the lookup of its tier-0 below fails or throws.
                routerMKs.add(routerDevice.getModelKey());
                if (isTier0Router) {
                    // For a tier-0, its linked routers are taken as its tier-1 children and all
                    // are added.
                    Set<ModelKey> otherT1s = routerDevice.getLinkedRouters().
                            stream().
                            map(Reference::getModelKey).
                            collect(Collectors.toSet());
                    routerMKs.addAll(otherT1s);
                } else {
                    // t1 routers
                    Set<Reference> linkedRouters = routerDevice.getLinkedRouters();
                    if (NullOrEmpty.isFalse(linkedRouters)) {
                        // Only the first element of the tier-1's linked-router set is read, and it
                        // is treated as the tier-0 parent.
                        ModelKey t0Mk = linkedRouters.iterator().next().getModelKey();
                        NSXTRouterDevice t0Router = (NSXTRouterDevice) session
                                .get(t0Mk, BaseCoreEntity.PropertyName._canonical.name()).get();

                        if (t0Router == null) {
                            logger.warn("NSXTRouterDevice not present skipping. router device {}", t0Mk);
                            // This continue skips only the tier-0 expansion; the tier-1 itself was
                            // already added above.
                            continue;
                        }
                        routerMKs.add(t0Mk);
                        Set<ModelKey> otherT1s = t0Router.getLinkedRouters().
                                stream().
                                map(Reference::getModelKey).
                                collect(Collectors.toSet());
                        routerMKs.addAll(otherT1s);
                    }
                }
            } catch (Exception e) {
                // A failure on one router is logged. Keys added before the exception stay, and the
                // remaining routers are still processed.
                logger.error("Failed to get linked routers for router device {}", rdMk, e);
            }
        }
        logger.info("Count of all used routers on the host {}", routerMKs.size());
        return routerMKs;
    }

    /**
     * finding all interfaces on host from all the routers on the host and all SRs residing on this host
     */
    public Map<ModelKey, Set<Reference>> getAllInterfacesOnNode(Set<ModelKey> allRoutersOnNode, IEntity hostData) {
        // Maps each router device to interface references. Interfaces come from its distributed
        // router and, on non-HOST nodes, from each of its service routers placed on this node. A
        // router with neither still gets an empty set as its entry.
        Map<ModelKey, Set<Reference>> routerToRIMapping = new HashMap<>();
        for (ModelKey router : allRoutersOnNode) {
            try {
                NSXTRouterDevice routerDevice = (NSXTRouterDevice) session.get(router, BaseCoreEntity.PropertyName._canonical.name()).get();

                if (routerDevice == null) {
                    logger.info("LogicalRouter not present skipping. hostSwitch mk {}", router);
                    continue;
                }
                boolean isTier0Router = "TIER0".equals(routerDevice.getType());

                // The entry is created before interfaces are gathered, so if an exception occurs
                // partway, the interfaces added so far are kept.
                Set<Reference> routerInterfaces = routerToRIMapping.computeIfAbsent(routerDevice.getModelKey(), T -> new HashSet<>());
                if (routerDevice.getDistributedRouter() != null) {
                    NSXTDistributedRouter dr = (NSXTDistributedRouter) session
                            .get(routerDevice.getDistributedRouter().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

                    // add RIs related to dr
                    routerInterfaces.addAll(dr.getRouterInterfaces());
                }

                // this is on edge node side only
                if (hostData.getModelKey().getObjectType() != ObjectType.HOST.getNumber()) {
                    // add RIs connected to this sr only
                    for (Reference sr : routerDevice.getServiceRouters()) {
                        // Reached only for non-HOST nodes. Each service router is loaded and kept
                        // only if its transport node equals this node's transport node.
                        NSXTServiceRouter srRouter = (NSXTServiceRouter) session
                                .get(sr.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        // A tier-0 service router's placement is taken from the first of its
                        // transport nodes; a tier-1's comes from its active transport node. A null
                        // reference means the service router is not on this node.
                        Reference transportNode = isTier0Router ? srRouter.getTransportNodes().iterator().next() : srRouter.getActiveTransportNode();
                        // hostData is cast to NSXTFabricNode here, so any non-HOST node passed to
                        // this method must be a fabric node.
                        if (transportNode == null || !transportNode.getModelKey().equals(((NSXTFabricNode) hostData).getTransportNode().getModelKey())) {
                            logger.info("This SR is not present on this edge node {} {}", sr.getModelKey(), hostData.getModelKey());
                            continue;
                        }
                        routerInterfaces.addAll(srRouter.getRouterInterfaces());
                    }
                }
            } catch (Exception e) {
                // The message names both the router and the node, and is logged through
                // CommonUtils. Processing continues with the next router.
                String msg = String.format("Failed to get interfaces for router %s on host %s", router, hostData.getModelKey());
                CommonUtils.logException(logger, e, msg);
            }
        }
        return routerToRIMapping;
    }

    /**
     * Only the interface sets in allInterfacesOnNode are used; the router keys are ignored. Each
     * interface that createDummyPortOnSwitch accepts adds one Port to ports and one matching
     * reference to dvPortRefs. Interfaces it rejects (null) and interfaces that throw add nothing.
     */
    public void createRIPortsOnSwitch(
            IEntity hostData,
            Map<ModelKey, Set<Reference>> allInterfacesOnNode,
            List<Port> ports,
            Set<Reference> dvPortRefs,
            VirtualHostSwitch vfHostSwitch,
            Set<Reference> tzRefs) {
        CollectionUtils.emptyIfNull(allInterfacesOnNode.values()).forEach(riSet -> {
            for (Reference ri : riSet) {
                try {
                    Port riPort = createDummyPortOnSwitch(ri, hostData, tzRefs, vfHostSwitch);
                    if (riPort != null) {
                        // The reference key is rebuilt from the port's string model key, which
                        // createDummyPortOnSwitch set to the stored VirtualSwitchPort's key.
                        dvPortRefs.add(new Reference(ModelKey.create(riPort.getModelKey())));
                        ports.add(riPort);
                    }
                } catch (Exception e) {
                    logger.error("Failed to riPort for RI {}", ri.getModelKey(), e);
                }
            }
        });
    }

    /**
     * Walks from the router interface to its logical port, L2, logical switch and transport zone.
     * It returns null at the first missing link, or when the zone is not one of tzRefs. So only
     * interfaces on this host switch's zones get a port, and each one gets a VirtualSwitchPort
     * stored for it.
     */
    private Port createDummyPortOnSwitch(
            Reference riRef,
            IEntity hostData,
            Set<Reference> tzRefs,
            VirtualHostSwitch vfHostSwitch) throws Exception {
        RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (ri == null) {
            logger.info("RI not present {}", riRef.getModelKey());
            return null;
        }
        Port.Builder port = Port.newBuilder();
        Reference lportRef = ri.getSwitchPortBase();
        if (lportRef == null) {
            logger.error("Logical port is not present for {} port type {}", riRef.getModelKey(), ri.getRouterPortType());
            return null;
        }
        NSXTLogicalPort nsxtLogicalPort = (NSXTLogicalPort) session.get(lportRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (nsxtLogicalPort == null) {
            logger.info("NSX-T Logical Port not created yet. Skipping it {}", lportRef.getModelKey());
            return null;
        }
        if (nsxtLogicalPort.getLayer2Network() == null) {
            logger.warn("L2 not set in LP {}", nsxtLogicalPort.getModelKey());
            return null;
        }

        NSXTLayer2Network l2 = (NSXTLayer2Network) session.get(nsxtLogicalPort.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l2 == null) {
            logger.info("NSX-T L2 not created yet. Skipping it L2 {}", nsxtLogicalPort.getLayer2Network().getModelKey());
            return null;
        }

        Reference logicalSwitch = l2.getLogicalSwitch();
        NSXTLogicalSwitch nsxtLogicalSwitch = (NSXTLogicalSwitch) session
                .get(logicalSwitch.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        Reference transportZone = nsxtLogicalSwitch.getTransportZone();
        if (transportZone == null) {
            logger.warn("TZ not set in LS {}", logicalSwitch.getModelKey());
            return null;
        }

        // Zones are compared by model key; an empty tzRefs rejects every interface.
        Set<ModelKey> tzMks = tzRefs.stream().map(Reference::getModelKey).collect(Collectors.toSet());
        if (!tzMks.contains(transportZone.getModelKey())) {
            logger.info("This RI {} is in different tz {} than host switch tz {}",
                    riRef.getModelKey(),
                    transportZone.getModelKey(),
                    tzMks);
            return null;
        }

        NSXTTransportZone riTz = (NSXTTransportZone) session
                .get(transportZone.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (riTz == null) {
            logger.info("NSX-T TZ not created yet. Skipping it TZ {}", transportZone.getModelKey());
            return null;
        }

        String hostName = hostData.getName();
        // Both names are built from an entity name plus the node name through buildName, so the
        // same interface seen on two nodes yields distinct port names.
        String nextHopIntfName = VeriflowVmwareConverterUtils.buildName(ri.getName(), hostName);

        port.setName(VeriflowVmwareConverterUtils.buildName(nsxtLogicalPort.getName(), hostData.getName()))
                .setType(Port.PortType.PT_LP)
                .setNetworkAddress(ri.getIPv4Address().getCidr())
                .setHardwareAddress(ri.getPhysicalAddress())
                .setNextHopInterfaceName(nextHopIntfName)
                .setContextModelKey(lportRef.getModelKey().getKey());

        // The zone type is compared case-insensitively. "overlay" isolates by the logical switch's
        // VNI; any other type is treated as VLAN, using the L2 backing network id. This matches
        // the choice made in setNetworkAttributes.
        String trafficType = riTz.getType();
        if ("overlay".equalsIgnoreCase(trafficType)) {
            port.setNetworkType(Port.NetworkType.OVERLAY);
            port.addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(String.valueOf(nsxtLogicalSwitch.getVni())));
        } else {
            port.setNetworkType(Port.NetworkType.VLAN);
            port.addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(l2.getBackingNetwork().getNetworkId()));
        }
        port.setLogicalSwitchModelKey(nsxtLogicalSwitch.getModelKey().getKey());
        port.setLogicalSwitchName(nsxtLogicalSwitch.getName());
        // The link counts as up for every operational status except DOWN.
        port.setIsLinkUp(nsxtLogicalPort.getOperationalStatus() != OperationalStatus.DOWN);

        // The guid joins the node guid and the logical port guid as "node-[lp]"; for example "h1"
        // and "lp9" give "h1-[lp9]". The switch port's identity therefore depends only on that
        // node and logical port pair.
        String guid = String.format("%s-[%s]", hostData.getObjectGuid(), nsxtLogicalPort.getObjectGuid());
        int customerId = riRef.getModelKey().getCustomerId();

        // The peer key uses the router interface's guid with the VIRTUAL_ROUTER_PORT type and
        // becomes the switch port's switchPortBase. This links the switch-side port to the
        // router-side port on the same node. The customer id comes from the interface's key.
        String peerPortGuid = String.format("%s-[%s]", hostData.getObjectGuid(), ri.getObjectGuid());
        ModelKey peerPortMk = sessionUtils.getOrCreateModelKey(customerId, peerPortGuid, ObjectType.VIRTUAL_ROUTER_PORT);

        VirtualSwitchPort vsp = (VirtualSwitchPort) sessionUtils.getOrCreateObject(customerId, guid, ObjectType.VIRTUAL_SWITCH_PORT,
                BaseCoreEntity.PropertyName._canonical.name());
        vsp.setName(port.getName());
        vsp.setDevice(new Reference(vfHostSwitch.getModelKey()));
        vsp.setSwitchPortBase(new Reference(peerPortMk));
        vsp.setNumberedInterface(lportRef);
        // The switch port is stored first; the Port then carries its key, so dvPortRefs and later
        // lookups point at the stored object.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vsp, null);

        port.setModelKey(vsp.getModelKey().getKey());
        return port.build();
    }

    /**
     * Vmknic ports are built first so their interface names are known. Then every active and every
     * standby pnic device key gets an uplink port. The isVmknicUplink flag for a device key is
     * true when some vmknic's interface name equals it; it changes the resolved pnic type only on
     * non-HOST nodes (see getPnic).
     */
    public void createPorts(IEntity hostData, NSXTHostVirtualSwitch hostVirtualSwitch, List<Port> ports, Set<Reference> dvPortRef, VirtualHostSwitch vfHostSwitch)
            throws Exception {
        Set<String> vmknicUplinkIntfNames = new HashSet<>();

        for (Reference vmknicRef : hostVirtualSwitch.getVmknics()) {
            ModelKey vmknicMk = vmknicRef.getModelKey();
            Vmknic vmknic = (Vmknic) session.get(vmknicMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (vmknic == null) {
                logger.warn("Vmknic object does not exists for {}", vmknicMk);
                continue;
            }
            Port vmknicPort = createVmknicPort(vmknic, hostVirtualSwitch.getTransportVlan(), vfHostSwitch, hostData);
            if (vmknicPort != null) {
                ports.add(vmknicPort);
                dvPortRef.add(new Reference(ModelKey.create(vmknicPort.getModelKey())));
            }
            // The name is recorded even when createVmknicPort returned null, so a skipped vmknic
            // still marks its device key as a vmknic uplink.
            vmknicUplinkIntfNames.add(vmknic.getInterfaceName());
        }

        // Active keys are passed with isActive true and standby keys with false. createPnicPort
        // maps these to the ACTIVE and PASSIVE operational status of the switch port.
        for (String pnicDeviceKey : hostVirtualSwitch.getActivePnicDeviceKey()) {
            boolean isVmknicUplink = vmknicUplinkIntfNames.contains(pnicDeviceKey);
            Reference pnic = getPnic(hostData, pnicDeviceKey, isVmknicUplink);
            Port pnicPort = createPnicPort(pnic.getModelKey(), vfHostSwitch, pnicDeviceKey, true);
            if (pnicPort != null) {
                ports.add(pnicPort);
                dvPortRef.add(new Reference(ModelKey.create(pnicPort.getModelKey())));
            }
        }
        for (String pnicDeviceKey : hostVirtualSwitch.getStandbyPnicDeviceKey()) {
            boolean isVmknicUplink = vmknicUplinkIntfNames.contains(pnicDeviceKey);
            Reference pnic = getPnic(hostData, pnicDeviceKey, isVmknicUplink);
            Port pnicPort = createPnicPort(pnic.getModelKey(), vfHostSwitch, pnicDeviceKey, false);
            if (pnicPort != null) {
                ports.add(pnicPort);
                dvPortRef.add(new Reference(ModelKey.create(pnicPort.getModelKey())));
            }
        }
    }

    /**
     * Builds a trunk uplink port that carries VLANs 1 through 4094 under the fixed logical switch
     * name "Fake_Uplink_PG". Hardware address, link state and next hop are then filled in
     * according to the pnic's object type. A pnic that is not stored yet yields null.
     */
    private Port createPnicPort(@NotNull ModelKey pnicMk, VirtualHostSwitch vfHostSwitch, String pnicDeviceKey, boolean isActive) throws Exception {
        IEntity entity = (IEntity) session.get(pnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (entity == null) {
            logger.error("PNIC not present so skipping it. PNIC mk {}", pnicMk);
            return null;
        }
        Port.Builder port = Port.newBuilder()
                .setName(String.format("%s", pnicDeviceKey))
                .setType(Port.PortType.PT_VMNIC)
                .setNetworkType(Port.NetworkType.TRUNK)
                .addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(1, 4094))
                .setLogicalSwitchName("Fake_Uplink_PG")
                .setIsActive(isActive)
                .setContextModelKey(pnicMk.getKey());

        int customerId = pnicMk.getCustomerId();
        // The guid comes from the pnic's guid and the PT_VMNIC port type, so each pnic maps to one
        // uplink switch port.
        String vspGuid = VeriflowNsxTProgram.getVirtualSwitchPortGuid(entity.getObjectGuid(), port.getType());
        VirtualSwitchPort vsp = (VirtualSwitchPort) sessionUtils
                .getOrCreateObject(customerId, vspGuid, ObjectType.VIRTUAL_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
        vsp.setNumberedInterface(new Reference(entity.getModelKey()));
        vsp.setName(port.getName());
        vsp.setDevice(new Reference(vfHostSwitch.getModelKey()));
        OperationalStatus operationalStatus = isActive ? OperationalStatus.ACTIVE : OperationalStatus.PASSIVE;
        vsp.setOperationalStatus(operationalStatus);

        // 19: switch port, 1161: generic network interface, 17: vmknic
        if (pnicMk.getObjectType() == ObjectType.SWITCH_PORT_VALUE) {
            SwitchPort pnic = (SwitchPort) entity;
            port.setHardwareAddress(pnic.getPhysicalAddress());
            port.setIsLinkUp(pnic.getOperationalStatus() != OperationalStatus.DOWN);

            Reference peerPortRef = pnic.getSwitchPortBase();
            // With a direct switch-port peer, next-hop fields and the switch port's switchPortBase
            // are set only when the peer's device type passes
            // VfSnapshotUtils.isSupportedDeviceType for this customer. Otherwise the port has no
            // next hop.
            if (peerPortRef != null && peerPortRef.getModelKey().getObjectType() == ObjectType.SWITCH_PORT_VALUE) {
                SwitchPort peerPort = (SwitchPort) session.get(peerPortRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (peerPort != null && peerPort.getDevice() != null) {
                    BaseDataEntity device = (BaseDataEntity) session
                            .get(peerPort.getDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (device != null && VfSnapshotUtils.isSupportedDeviceType(device.getModelKey().getObjectType(), customerId, session.getConfigStore())) {
                        port.setNextHopDeviceModelKey(device.getModelKey().getKey());
                        port.setNextHopInterfaceName(peerPort.getName());
                        port.setNextHopDeviceName(device.getName());
                        vsp.setSwitchPortBase(peerPortRef);
                    }
                }
            } else if (peerPortRef != null) {
                SwitchPort peerPort = (SwitchPort) session.get(peerPortRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                // The fex path runs only when the peer's device is a UCS blade and NAV fex is
                // enabled for this customer. In that case the neighbor details, not the peer
                // itself, supply the next hop.
                if (peerPort != null && peerPort.getDevice() != null &&
                        CiscoUtils.isUCSBladeDevice(peerPort.getDevice()) &&
                        VfSnapshotUtils.isNavFexEnabled(customerId, session.getConfigStore())) {
                    VeriflowCiscoUcsUtils vfCiscoUcsUtils = new VeriflowCiscoUcsUtils(session);
                    VeriflowCiscoUcsUtils.NeighborDetails nbrDetails = vfCiscoUcsUtils.getNeighborDetails(pnic);

                    if (nbrDetails != null) {
                        Neighbor neighbor = nbrDetails.getNeighbor();
                        port.setNextHopDeviceModelKey(nbrDetails.getNextHopDeviceId());
                        port.setNextHopInterfaceName(neighbor.getNeighborIfName());
                        port.setNextHopDeviceName(neighbor.getNeighborHostName());
                        vsp.setSwitchPortBase(nbrDetails.getSwitchPortBase());
                    } else {
                        // When no fex neighbor is found, the port is flagged with
                        // ignoreUplinkMacEntry rather than given a next hop.
                        port.setIgnoreUplinkMacEntry(true);
                        logger.info("No peer port found on fex for pnic {}, port {}", pnic.getModelKey(), port.getName());
                    }
                }
            } else {
                logger.info("No peer port found for port {}", entity.getModelKey());
            }

        } else if (pnicMk.getObjectType() == ObjectType.GENERIC_NETWORK_INTERFACE_VALUE) {
            // A generic network interface uplink gets only its hardware address; link state and
            // next hop are left unset.
            GenericNetworkInterface pnic = (GenericNetworkInterface) entity;
            port.setHardwareAddress(pnic.getPhysicalAddress());

        } else if (pnicMk.getObjectType() == ObjectType.VMKNIC_VALUE) {
            port.setHardwareAddress(((Vmknic) entity).getPhysicalAddress());
        }
        // The switch port is stored after the type branches, so any switchPortBase set in them is
        // saved with it.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vsp, null);

        port.setModelKey(vsp.getModelKey().getKey());
        return port.build();
    }

    /**
     * Accepts only vmknics with exactly one IPv4 address; zero or two or more return null. VLAN
     * isolation comes from the transport VLAN's backing network id, and the transport VLAN's name
     * becomes the logical switch name.
     */
    private Port createVmknicPort(
            Vmknic vmknic, Reference transportVlan, VirtualHostSwitch vfHostSwitch, IEntity hostData)
            throws Exception {
        ModelKey vmknicMk = vmknic.getModelKey();

        // With two addresses the vmknic is skipped entirely, rather than using the first one.
        if (vmknic.getIPv4Addresses().size() != 1) {
            logger.info("Only one IPv4 Address to a vmknic is supported skipping it. vmknic mk {}, {}",
                    vmknicMk, vmknic.getIpAddresses());
            return null;
        }

        VlanLayer2Network transportL2 = (VlanLayer2Network) session
                .get(transportVlan.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        if (transportL2 == null) {
            logger.info("transport vlan not found skipping it. transportL2 mk {}, {}",
                    vmknicMk, transportVlan.getModelKey());
            return null;
        }

        Port.PortType portType = Port.PortType.PT_VMKNIC;

        String guid = VeriflowNsxTProgram.getVirtualSwitchPortGuid(vmknic.getObjectGuid(), portType);
        int customerId = vmknicMk.getCustomerId();

        // On a HostData node the vmknic's interface name is used; on other nodes its name is used.
        // buildName puts the node name first here, while router-interface ports put the entity
        // name first.
        String portName = hostData instanceof HostData ? vmknic.getInterfaceName() : vmknic.getName();
        VirtualSwitchPort vsp = (VirtualSwitchPort) sessionUtils
                .getOrCreateObject(customerId, guid, ObjectType.VIRTUAL_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
        vsp.setDevice(new Reference(vfHostSwitch.getModelKey()));
        vsp.setName(VeriflowVmwareConverterUtils.buildName(hostData.getName(), portName));
        vsp.setIpAddresses(vmknic.getIpAddresses());
        vsp.setNumberedInterface(new Reference(vmknicMk));
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vsp, null);

        Port.Builder port = Port.newBuilder();
        port.setName(vsp.getName())
                .setModelKey(vsp.getModelKey().getKey())
                .setNetworkAddress(vmknic.getIPv4Address().getCidr())
                .setType(portType)
                .setNetworkType(Port.NetworkType.VLAN)
                .addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(transportL2.getBackingNetwork().getNetworkId()))
                .setHardwareAddress(vmknic.getPhysicalAddress())
                .setLogicalSwitchName(transportL2.getName())
                .setContextModelKey(vmknicMk.getKey());

        IpAddress defaultGateway = vmknic.getDefaultGateway();
        // The gateway MAC defaults to an empty string, so the field is set even without a gateway.
        // emptyForNull keeps it a string when the MAC lookup finds nothing.
        port.setDefaultGatewayMac("");
        if (defaultGateway != null) {
            port.setDefaultGatewayIP(defaultGateway.getIpAddress());
            port.setDefaultGatewayMac(StringUtils.emptyForNull(VeriflowVmwareConverterUtils
                    .getDefaultGatewayMacAddress(session, vmknic, defaultGateway.getIpAddress())));
        }
        return port.build();
    }

    /**
     * Builds a reference from a guid derived from the node guid and the device key. On a HOST node
     * the pnic is a SWITCH_PORT. On other nodes it is a VMKNIC when a vmknic owns that interface
     * name, and a GENERIC_NETWORK_INTERFACE otherwise. createPnicPort branches on this type.
     */
    private Reference getPnic(IEntity hostData, String pnicDeviceKey, boolean isVmknicUplinkIntf) {
        String hostPnicSwitchPortGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostData.getObjectGuid(), pnicDeviceKey);

        ObjectType objectType = hostData.getModelKey().getObjectType() == ObjectType.HOST.getNumber() ?
                ObjectType.SWITCH_PORT :
                isVmknicUplinkIntf ?
                        ObjectType.VMKNIC :
                        ObjectType.GENERIC_NETWORK_INTERFACE;

        // The reference is only built here; createPnicPort loads the object and skips the pnic if
        // it is absent.
        return sessionUtils.createRef(hostData.getModelKey().getCustomerId(), hostPnicSwitchPortGuid, objectType);
    }

    /**
     * Only vnics that tzVnicMap lists under one of this switch's transport zones get ports. A zone
     * with no entry contributes nothing. Each vnic runs in its own try, so one failure does not
     * stop the rest.
     */
    public void createVnicPorts(
            Map<ModelKey, Set<ModelKey>> tzVnicMap,
            List<Port> ports,
            Set<Reference> dvPortRefs,
            VirtualHostSwitch vfHostSwitch,
            Set<Reference> transportZones,
            VeriflowNsxTFirewallConverter vfFirewallConverter) {

        CollectionUtils.emptyIfNull(transportZones).forEach(tz -> {
            Set<ModelKey> vnicMKs = tzVnicMap.get(tz.getModelKey());
            CollectionUtils.emptyIfNull(vnicMKs).forEach(vnicMk -> {
                try {
                    Port vnicPort = createVnicPort(vnicMk, vfHostSwitch, vfFirewallConverter);
                    if (vnicPort != null) {
                        dvPortRefs.add(new Reference(ModelKey.create(vnicPort.getModelKey())));
                        ports.add(vnicPort);
                    }
                } catch (Exception e) {
                    logger.error("Failed to createVnicPort for vnic {}", vnicMk, e);
                }
            });
        });
    }

    /**
     * Requires the vnic to exist, have exactly one IPv4 address, and have an L2 set. The VM name
     * is read as the _name property alone, without loading the VM. The switch port guid comes from
     * the vnic guid and the PT_VNIC type.
     */
    private Port createVnicPort(@NotNull ModelKey vnicMK, VirtualHostSwitch vfHostSwitch, VeriflowNsxTFirewallConverter vfFirewallConverter)
            throws Exception {

        Vnic vnic = (Vnic) session.get(vnicMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vnic == null) {
            logger.info("Vnic not present so skipping it. vnic mk {}", vnicMK);
            return null;
        }

        if (vnic.getIPv4Addresses().size() != 1) {
            logger.info("Only one IP Address to a vnic is supported skipping it. vnic mk {}, {}", vnicMK, vnic.getIpAddresses());
            return null;
        }

        if (vnic.getLayer2Network() == null) {
            logger.info("L2 is not set on vnic skipping it. vnic mk {}", vnicMK);
            return null;
        }

        Port.Builder port = Port.newBuilder();
        String vmName = (String) session
                .retrieve(vnic.getVirtualMachine().getModelKey(), BaseCoreEntity.PropertyName._name.name())
                .get();
        String portName = VeriflowVmwareConverterUtils.getVspName(vmName, vnic, false);
        port
                .setName(portName)
                .setNetworkAddress(vnic.getIPv4Address().getCidr())
                .setType(Port.PortType.PT_VNIC)
                .setContextModelKey(vnicMK.getKey());
        // If the L2, transport zone reference or zone is missing, setNetworkAttributes returns
        // without setting network type or isolation, and the port is still built without them.
        setNetworkAttributes(vnic.getLayer2Network().getModelKey(), port);
        Optional.ofNullable(vnic.getPhysicalAddress()).ifPresent(port::setHardwareAddress);
        // The connected port key is set only when the vnic has a logical port reference; otherwise
        // the setter is not called.
        Optional.ofNullable(vnic.getLp() == null ? null : vnic.getLp().getModelKey().getKey()).ifPresent(port::setConnectedPortModelKey);

        String guid = VeriflowNsxTProgram.getVirtualSwitchPortGuid(vnic.getObjectGuid(), port.getType());
        int customerId = vnicMK.getCustomerId();
        VirtualSwitchPort vsp = (VirtualSwitchPort) sessionUtils.getOrCreateObject(customerId, guid,
                ObjectType.VIRTUAL_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
        vsp.setName(port.getName());
        vsp.setDevice(new Reference(vfHostSwitch.getModelKey()));
        vsp.setIpAddresses(vnic.getIpAddresses());
        vsp.setPhysicalAddress(vnic.getPhysicalAddress());
        vsp.setNumberedInterface(new Reference(vnicMK));
        vsp.setVmName(vmName);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vsp, null);

        port.setModelKey(vsp.getModelKey().getKey());
        // The firewall converter supplies both ACL table ids as a pair; they are set together, or
        // not at all when it returns null.
        Pair<String, String> aclTableIds = vfFirewallConverter.getDistributedFirewallAclRuleTableIds(vnic);
        if (aclTableIds != null) {
            port.setInboundAclRuleTableId(aclTableIds.getLeft());
            port.setOutboundAclRuleTableId(aclTableIds.getRight());
        }
        return port.build();
    }

    /**
     * Uses the same overlay/VLAN choice as createDummyPortOnSwitch. For example, an overlay zone
     * whose logical switch has VNI 5001 gives isolation from the string "5001". It returns early
     * without touching the builder when the L2, the zone reference or the zone is missing.
     */
    public void setNetworkAttributes(ModelKey l2Mk, Port.Builder port) throws Exception {
        NSXTLayer2Network l2 = (NSXTLayer2Network) session.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (l2 == null) {
            logger.info("NSX-T L2 not created yet. Skipping it L2 {}", l2Mk);
            return;
        }

        Reference logicalSwitch = l2.getLogicalSwitch();
        NSXTLogicalSwitch nsxtLogicalSwitch = (NSXTLogicalSwitch) session
                .get(logicalSwitch.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        Reference transportZone = nsxtLogicalSwitch.getTransportZone();
        if (transportZone == null) {
            logger.warn("TZ not set in LS {}", logicalSwitch.getModelKey());
            return;
        }

        NSXTTransportZone tz = (NSXTTransportZone) session
                .get(transportZone.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (tz == null) {
            logger.info("NSX-T TZ not created yet. Skipping it TZ {}", transportZone.getModelKey());
            return;
        }
        String trafficType = tz.getType();
        if ("overlay".equalsIgnoreCase(trafficType)) {
            port.setNetworkType(Port.NetworkType.OVERLAY);
            port.addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(String.valueOf(nsxtLogicalSwitch.getVni())));
        } else {
            port.setNetworkType(Port.NetworkType.VLAN);
            port.addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(l2.getBackingNetwork().getNetworkId()));
        }
        port.setLogicalSwitchModelKey(nsxtLogicalSwitch.getModelKey().getKey());
        port.setLogicalSwitchName(nsxtLogicalSwitch.getName());
    }

    /**
     * Decodes the stored Base64 string into a ModelKeys protobuf and converts it to model keys. A
     * missing key and any read or parse error both return an empty set; only the error is logged.
     */
    public Set<ModelKey> getVfDeviceMksFromKV(ModelKey nsxtManagerMk) {
        String key = String.format(VeriflowNsxTProgramUtils.MANAGER_DEVICE_MKS_KEY, nsxtManagerMk.getKey());
        ConfigStore.KeyValueStore kvStore = session.getConfigStore().getKeyValStore();
        try {
            String val = (String) kvStore.get(nsxtManagerMk.getCustomerId(), key).get();
            if (val != null) {
                // Base64 reverses the encoding done in storeVfDeviceMksToKV, turning the string
                // value back into the protobuf bytes.
                ModelKeys mksProto = ModelKeys.newBuilder().mergeFrom(Base64.getDecoder().decode(val.getBytes())).build();
                return new HashSet<>(ModelKey.fromMksProto(mksProto));
            }
        } catch (Exception e) {
            logger.error("Error fetching NSX-T device Mks from KV for manager {}", nsxtManagerMk, e);
        }
        return Collections.emptySet();
    }

    /**
     * A null or empty set is still written, as a ModelKeys holding only the customer id, so the
     * entry exists after the call. Errors are logged and not thrown.
     */
    public void storeVfDeviceMksToKV(ModelKey nsxtManagerMk, Set<ModelKey> deviceMks) {
        int cid = nsxtManagerMk.getCustomerId();
        String key = String.format(VeriflowNsxTProgramUtils.MANAGER_DEVICE_MKS_KEY, nsxtManagerMk.getKey());
        ConfigStore.KeyValueStore kvStore = session.getConfigStore().getKeyValStore();
        try {
            ModelKeys mksProto;
            if (NullOrEmpty.isFalse(deviceMks)) {
                mksProto = ModelKey.toMksProto(deviceMks);
            } else {
                // deliberately storing emtpy obj incase deviceMks is null/Empty
                mksProto = ModelKeys.newBuilder().setCustomerId(cid).build();
            }
            // Base64 turns the binary protobuf into a string that the key-value store can hold and
            // that getVfDeviceMksFromKV decodes.
            String val = Base64.getEncoder().encodeToString(mksProto.toByteArray());
            kvStore.set(cid, key, val, Long.MAX_VALUE).get();
        } catch (Exception e) {
            logger.error("Error storing NSX-T device Mks to KV for manager {}", nsxtManagerMk, e);
        }
    }

    /**
     * Removes the manager's entry. A failure is only logged, so callers do not learn whether the
     * delete happened.
     */
    public void deleteVfDeviceMksFromKV(ModelKey nsxtManagerMk) {
        String key = String.format(VeriflowNsxTProgramUtils.MANAGER_DEVICE_MKS_KEY, nsxtManagerMk.getKey());
        ConfigStore.KeyValueStore kvStore = session.getConfigStore().getKeyValStore();
        try {
            kvStore.delete(nsxtManagerMk.getCustomerId(), key).get();
        } catch (Exception e) {
            logger.error("Error deleting NSX-T device Mks from KV for manager {}", nsxtManagerMk, e);
        }
    }

    /**
     * Note that a config store query for the object guid gets launched for every modelkey
     * in the lambda below.
     */
    public Set<ModelKey> findVfDeviceMksFromCfgStore(int cid, String managerId, BatchOperation batchOperation) throws Exception {
        // Collects the marker keys of virtual host switches, virtual host routers and shared
        // devices for the customer. It then keeps those whose object guid contains "[managerId]".
        // Because successfulAsList is used, a fetch that fails contributes null, which is filtered
        // out, instead of failing the whole call.
        ConfigStore configStore = session.getConfigStore();
        List<ListenableFuture<Iterable<ModelKey>>> mkFetchFutures = new ArrayList<>();
        mkFetchFutures.add(session.getAllModelKeys(
                cid,
                ObjectType.VIRTUAL_HOST_SWITCH,
                BaseCoreEntity.PropertyName._marker.name()));
        mkFetchFutures.add(session.getAllModelKeys(
                cid,
                ObjectType.VIRTUAL_HOST_ROUTER,
                BaseCoreEntity.PropertyName._marker.name()));
        mkFetchFutures.add(session.getAllModelKeys(
                cid,
                ObjectType.VF_SHARED_DEVICE,
                BaseCoreEntity.PropertyName._marker.name()));
        // successfulAsList waits for all three fetches, and the keys of every fetch that succeeded
        // are merged into one set.
        Set<ModelKey> allDeviceMks = Futures.successfulAsList(mkFetchFutures).get().stream()
                .filter(Objects::nonNull)
                .flatMap(mkItr -> StreamSupport.stream(mkItr.spliterator(), false))
                .collect(Collectors.toSet());
        // The brackets make the match exact on the id: for manager "m1", the guid "x-[m1]" matches
        // but "x-[m12]" does not.
        String managerGuidMatch = String.format("[%s]", managerId);
        // A concurrent set is used because the submitted tasks may add to it from several threads
        // at once.
        Set<ModelKey> filteredDeviceMks = Sets.newConcurrentHashSet();
        for (ModelKey deviceMk : allDeviceMks) {
            batchOperation.submit(() -> {
                // Only the first guid returned for the object id is checked.
                String guid = configStore.getObjectGUIDForId(cid, deviceMk.getObjectId()).get().get(0);
                if (guid.contains(managerGuidMatch)) {
                    filteredDeviceMks.add(deviceMk);
                }
            });
        }
        // The filtered set is complete only after complete() returns, so it must be called before
        // the set is returned.
        batchOperation.complete();
        return filteredDeviceMks;
    }
}
