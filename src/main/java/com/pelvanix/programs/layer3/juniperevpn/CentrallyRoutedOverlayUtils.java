/*
 * Decides whether traffic between two vNIC endpoints runs over a centrally routed EVPN overlay and
 * collects the switches and router interfaces on that path. isCentrallyRouterOverlayPath checks
 * the BGPEVPN feature and that both endpoints sit on bridged VLAN networks, and
 * verifyAndGetPathType then classifies the path. filteredRouterInterfaces follows vNIC to VM to
 * host, then host LLDP neighbours to leaf switches (kept only with BGP EVPN and a local MAC
 * entry), then leaf LLDP neighbours to spines, whose router interfaces filter the caller's list.
 * All reads go through the IReadSession, and many methods log failures and return empty, false or
 * null instead of throwing.
 */
package com.pelvanix.programs.layer3.juniperevpn;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.JuniperHardwareVTEPL2Bridge;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VlanBackingNetwork;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; the logger is its only shared state, so methods can be
 * called in any order.
 */
public class CentrallyRoutedOverlayUtils {

    /**
     * Matched by exact, case-sensitive membership against each BGP neighbour's address families in
     * isBgpEvpnConfigured.
     */
    public static final String EVPN = "evpn";
    /**
     * getVTEPInterface treats the router interface whose name equals this string exactly as the
     * switch's VTEP.
     */
    public static final String VTEP_LOOPBACK_INTERFACE = "lo0.0";

    /**
     * verifyAndGetPathType returns one of these three markers.
     */
    public static final String PATH_TO_INTERNET = "PATH_TO_INTERNET";

    public static final String SAME_L2_PATH = "SAME_L2_PATH";
    public static final String DIFFERENT_L2_PATH = "DIFFERENT_L2_PATH";

    private static final Logger logger = LoggerFactory.getLogger(CentrallyRoutedOverlayUtils.class);

    /**
     * Keeps only those provided interfaces whose model key string matches a router interface
     * reference on a spine reached from src's EVPN leaves. An interface is added once per matching
     * reference per spine, so repeats are possible. The list is empty when src is not on EVPN or
     * has no qualifying leaf. On an exception, whatever was added before it is still returned.
     */
    public static List<RouterInterface> filteredRouterInterfaces(NetworkEndpoint src, List<RouterInterface> providedRouterInterfaces, IReadSession session) {
        List<RouterInterface> finalList = Lists.newArrayList();

        try {
            if (!isEndpointOnEVPN(src, session)) {
                return finalList;
            }

            //Leaf switch modelKeys
            Set<ModelKey> srcLeafSwitchMks = retrieveLeafsDoingEVPN(src, session);
            if (NullOrEmpty.isTrue(srcLeafSwitchMks)) {
                return finalList;
            }

            // Spines are the Cisco L3 switch devices found across LLDP links from the leaves' own
            // ports.
            Set<ModelKey> spineMks = retrieveSpineMksUsingLldpRelation(srcLeafSwitchMks, session);
            //add matched en route interfaces
            for (ModelKey mk : spineMks) {
                Set<Reference> ris = getRouterInterfaces(mk, session);
                //filter
                for (RouterInterface ri : providedRouterInterfaces) {
                    for (Reference r : CollectionUtils.emptyIfNull(ris)) {
                        // Comparison is on the key string, not ModelKey equality, so interfaces
                        // built from different key objects still match.
                        if (r != null && r.getModelKey().getKey().equals(ri.getModelKey().getKey())) {
                            finalList.add(ri);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Couldn't determine router interfaces for src=%s", src), e);
        }

        logger.info("Filtered list size= {} Original RouterInterface size={}", finalList.size(),
                providedRouterInterfaces.size());

        return finalList;
    }

    /**
     * Two hops: switch device to its router device reference, then router device to its interface
     * references. Empty when either hop is missing. Read or cast failures propagate to
     * filteredRouterInterfaces' catch.
     */
    private static Set<Reference> getRouterInterfaces(ModelKey deviceMk, IReadSession session) throws Exception {
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session
                .get(deviceMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (device != null && device.getRouterDevice() != null) {
            RouterDevice routerDevice = (RouterDevice) session
                    .get(device.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (routerDevice == null) {
                return Collections.emptySet();
            }
            return routerDevice.getRouterInterfaces();
        }

        return Collections.emptySet();
    }

    /**
     * Retrieve and return vNIC's L3 switches doing EVPN.
     *
     * @param endpoint NetworkEndpoint to check l3switch
     * @return a set of l3switch moDel keys
     */
    static Set<ModelKey> retrieveLeafsDoingEVPN(NetworkEndpoint endpoint, IReadSession session) {
        // A host switch counts only if it has a BGP EVPN neighbour and its runtime MAC table holds
        // this vNIC's MAC on the backing VLAN's start id. For example, backing VLAN start 100
        // needs a row with the vNIC MAC and vlanId 100.
        Set<ModelKey> l3SwitchMks = Sets.newHashSet();
        ModelKey vnicMk = endpoint.getModelKey();

        try {
            // Only vNIC endpoints have the VM and host links walked below; anything else yields an
            // empty set.
            if (vnicMk.getObjectType() != ObjectType.VNIC_VALUE) {
                logger.warn("Not a vNIC endpoint={}", vnicMk);
                return l3SwitchMks;
            }

            Vnic vnic = (Vnic) session.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            Layer2Network layer2Network = (Layer2Network) session.get(vnic.getLayer2Network().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            // Non-VLAN networks stop here, which is what lets the VlanBackingNetwork cast further
            // down hold.
            if (!(layer2Network instanceof VlanLayer2Network)) {
                return l3SwitchMks;
            }
            Reference hostRef = getHostFromVnic(vnic, session);
            //take host moDelKey and retrieve corresponding switches using LLDP relations
            if (hostRef == null) {
                logger.warn("Host not found for vnic={}", vnicMk);
                return l3SwitchMks;
            }
            Set<ModelKey> leafSwitchMks = findLeafSwitchesUsingLldpRelation(hostRef.getModelKey(), session);
            for (ModelKey mk : leafSwitchMks) {
                // The EVPN test runs first, so the runtime MAC table is read only for switches
                // that pass it.
                boolean isSwitchDoingEvpn = isBgpEvpnConfigured(mk, session);
                if (!isSwitchDoingEvpn) {
                    continue;
                }

                //check for local MAC address
                boolean isLocalMac = isLocalMacAddress(vnic.getPhysicalAddress(),
                        ((VlanBackingNetwork) layer2Network.getBackingNetwork()).getVlan().getStart(), mk, session);

                if (isSwitchDoingEvpn && isLocalMac) {
                    l3SwitchMks.add(mk);
                }
            }
        } catch (Exception e) {
            // A failure midway returns the switches collected so far.
            logger.error("Error occurred retrieving leafs", e);
        }

        logger.info("For endpoint={} vnicModelKey={} l3SwitchMks={}", endpoint, vnicMk, l3SwitchMks);
        return l3SwitchMks;
    }

    /**
     * Return host modelkey from VirtualMachineData class
     * retrieved using VNIC.
     */
    private static Reference getHostFromVnic(Vnic vnic, IReadSession session) throws Exception {
        // vNIC to VM to host reference. The result can be null, which retrieveLeafsDoingEVPN
        // checks.
        VirtualMachineData virtualMachineData =
                (VirtualMachineData) session.get(vnic.getVirtualMachine().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        return virtualMachineData.getHost();
    }

    /**
     * For each LLDP record, builds the local port GUID as "<prefix>-[<localPortId>]", resolves it
     * for the customer, and follows that port's base reference to the far-end port. Prefix "[m1]"
     * with port id "p1" looks up "[m1]-[p1]". One exception ends the loop and returns the switches
     * found so far.
     */
    private static Set<ModelKey> getNeighourSwitches(IReadSession session, Set<DeviceNeighborInfo> neighbors, String guidPrefix, int customerId) {
        Set<ModelKey> neighborSwitchMks = Sets.newHashSet();

        try {
            SessionUtils sessionUtils = new SessionUtils(session);
            for (DeviceNeighborInfo dn : CollectionUtils.emptyIfNull(neighbors)) {
                String switchPortGuid = String.format("%s-[%s]", guidPrefix, dn.getLocalPortId());
                logger.info("Finding switch port using guid={}", switchPortGuid);
                ModelKey localSPMk = sessionUtils.getModelKey(customerId,
                        switchPortGuid, ObjectType.SWITCH_PORT);

                final SwitchPort switchPort = (localSPMk == null) ? null :
                        (SwitchPort) session.get(localSPMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Unresolved GUIDs and ports with no base link are skipped, not treated as errors.
                if (switchPort == null
                        || switchPort.getSwitchPortBase() == null) {
                    logger.warn("Skipping for switchPortMk={} switchPortGuid={}", localSPMk, switchPortGuid);
                    continue;
                }
                final SwitchPort neighborSwitchPort = (SwitchPort) session.get(switchPort.getSwitchPortBase().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // Far ends on anything other than a Cisco L3 switch device, such as hosts, are
                // dropped.
                if (neighborSwitchPort.getDevice() != null && neighborSwitchPort.getDevice().getModelKey().getObjectType() == ObjectType.CISCO_L3SWITCH_DEVICE_VALUE) {
                    neighborSwitchMks.add(neighborSwitchPort.getDevice().getModelKey());
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Problem finding neighbors for guidPrefix=%s", guidPrefix), e);
        }

        return neighborSwitchMks;
    }

    /**
     * Each leaf's port GUID prefix is its manager's name in brackets, and its own LLDP records
     * drive the lookup. The union over all leaves is returned, so a spine shared by two leaves
     * appears once.
     */
    private static Set<ModelKey> retrieveSpineMksUsingLldpRelation(final Set<ModelKey> leafSwitchMks, IReadSession session) throws Exception {
        Set<ModelKey> l3SwitchMks = Sets.newHashSet();
        for (ModelKey mk : CollectionUtils.emptyIfNull(leafSwitchMks)) {
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            String guidPrefix = String.format("[%s]", device.getManager().getName());
            l3SwitchMks.addAll(getNeighourSwitches(session, device.getNeighbors(), guidPrefix, device.getModelKey().getCustomerId()));
        }
        return l3SwitchMks;
    }

    /**
     * This method gets host modelkey as the input and finds out the result accordingly.
     * The algorithm is used in the following reversing the way we find neighbours using LLDP.
     */
    private static Set<ModelKey> findLeafSwitchesUsingLldpRelation(ModelKey hostMk, IReadSession session) throws Exception {
        // return value
        Set<ModelKey> torSwitchesMKSet = new HashSet<>();
        // check if the model key belong to a host
        if (hostMk.getObjectType() != ObjectType.HOST_VALUE) {
            return torSwitchesMKSet;
        }
        // get host object host
        HostData hostData = (HostData) session.get(hostMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hostData == null) {
            return torSwitchesMKSet;
        }

        torSwitchesMKSet.addAll(getNeighourSwitches(session, hostData.getNeighbors(), hostData.getObjectGuid(), hostMk.getCustomerId()));

        return torSwitchesMKSet;
    }

    /**
     * Reads the switch's _runtime property rather than _canonical. A row matches only if both MACs
     * are non-empty after sanitizeMacAddress, equal by exact string comparison, and on the same
     * VLAN id. Any read failure gives false.
     */
    private static boolean isLocalMacAddress(String macAddress, int vlanId, ModelKey switchDeviceMk, IReadSession session) {
        try {
            L3SwitchDeviceRuntime deviceRuntime = (L3SwitchDeviceRuntime) session.get(switchDeviceMk, BaseCoreEntity.PropertyName._runtime.name()).get();
            if (deviceRuntime.getMacAddTable() == null) {
                return false;
            }
            for (MacAddressRow e : deviceRuntime.getMacAddTable().getRows()) {
                String mac1 = sanitizeMacAddress(macAddress);
                String mac2 = sanitizeMacAddress(e.getMac());

                if (NullOrEmpty.isFalse(mac1) && NullOrEmpty.isFalse(mac2) && mac1.equals(mac2) && vlanId == e.getVlanId()) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Cannot process mac locality for mac=%s, vlanId=%s, switchMk=%s", macAddress,
                    vlanId, switchDeviceMk), e);
            return false;
        }

        return false;
    }

    /**
     * Null or empty input becomes "", which isLocalMacAddress then refuses to match.
     */
    static String sanitizeMacAddress(String macAddress) {
        if (NullOrEmpty.isTrue(macAddress)) {
            return "";
        }
        return ModelPathUtils.removeColonOrDotFromMacAddress(macAddress);
    }

    /**
     * Check the given source for Ethernet Segment Identifier format
     * Format e.g. 00:00:c0:32:67:74:4e:2a:cd:99
     *
     * @param activeSource the source to check
     * @return true if given string is of ESI format
     */
    static boolean isESI(String activeSource) {
        if (NullOrEmpty.isTrue(activeSource)) {
            return false;
        }
        int length = activeSource.split(":").length;
        return length == 10;
    }

    /**
     * True only for a vNIC whose Layer2Network is VLAN-backed and has at least one L2_BRIDGE
     * reference. Missing links, including a null bridge set, end in the catch and give false.
     */
    public static boolean isEndpointOnEVPN(NetworkEndpoint endpoint, IReadSession session) {
        if (endpoint.getModelKey().getObjectType() != ObjectType.VNIC_VALUE) {
            logger.warn("Not a vNIC endpoint={}", endpoint);
            return false;
        }

        try {
            final Vnic vnic = (Vnic) session.get(endpoint.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            Layer2Network layer2Network = (Layer2Network) session.get(vnic.getLayer2Network().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (!(layer2Network instanceof VlanLayer2Network)) {
                return false;
            }

            Set<Reference> l2BridgeRefs = layer2Network.getL2Bridges().stream().filter(r ->
                    r.getModelKey().getObjectType() == ObjectType.L2_BRIDGE_VALUE).collect(Collectors.toSet());
            return NullOrEmpty.isFalse(l2BridgeRefs);
        } catch (Exception e) {
            logger.error("Problem finding endpoint on EVPN.", e);
            return false;
        }
    }

    /**
     * Check if a switch is doing BGP+EVPN or not.
     */
    private static boolean isBgpEvpnConfigured(final ModelKey switchDeviceMk, IReadSession session) {
        try {
            boolean isSwitchDoingEvpn = false;

            if (switchDeviceMk.getObjectType() != ObjectType.CISCO_L3SWITCH_DEVICE_VALUE) {
                logger.info("Should not process anything other than Cisco L3 Switch Device {}", switchDeviceMk);
                return isSwitchDoingEvpn;
            }
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session.get(switchDeviceMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (device.getRouterDevice() == null) {
                logger.warn("RouterDevice not found for switchMk={}", switchDeviceMk);
                return isSwitchDoingEvpn;
            }
            RouterDevice routerDevice = (RouterDevice) session.get(device.getRouterDevice().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (routerDevice == null
                    || routerDevice.getRouterConfig() == null
                    || routerDevice.getRouterConfig().getBgpConfig() == null
                    || NullOrEmpty.isTrue(routerDevice.getRouterConfig().getBgpConfig().getBgpNeighbours())) {
                logger.warn("No router or BGP config found {}", device.getRouterDevice().getModelKey());
                return isSwitchDoingEvpn;
            }
            for (BgpNeighbour bn : routerDevice.getRouterConfig().getBgpConfig().getBgpNeighbours()) {
                // The break stops at the first neighbour that sets the flag, so once true it stays
                // true.
                isSwitchDoingEvpn |= bn.getAddressFamilies().contains(EVPN);
                if (isSwitchDoingEvpn) {
                    break;
                }
            }
            return isSwitchDoingEvpn;
        } catch (Exception e) {
            logger.error(String.format("Couldn't find if switch is doing evpn switchMk=%s", switchDeviceMk), e);
            return false;
        }
    }

    /**
     * For given VLAN Layer2Network and Switch find corresponding Vxlan physical layer2 network.
     *
     * @return Vxlan physical layer2 network
     */
    static Reference getPhysicalVxlanL2(final Layer2Network vlanLayer2Network, final ModelKey switchMk, IReadSession session) {
        try {
            // The bridge-set check runs before the type check, so any Layer2Network can be passed;
            // an unbridged or non-VLAN one gives null.
            if (NullOrEmpty.isTrue(vlanLayer2Network.getL2Bridges()) || switchMk == null || !(vlanLayer2Network instanceof VlanLayer2Network)) {
                return null;
            }

            for (Reference l2BridgeRef : vlanLayer2Network.getL2Bridges()) {
                IEntity entity = (IEntity) session.get(l2BridgeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (!(entity instanceof JuniperHardwareVTEPL2Bridge)) {
                    continue;
                }

                JuniperHardwareVTEPL2Bridge vtepl2Bridge = (JuniperHardwareVTEPL2Bridge) entity;
                if (Integer.parseInt(vtepl2Bridge.getVlanId()) != ((VlanLayer2Network) vlanLayer2Network).getBackingNetwork().getVlan().getStart()) {
                    continue;
                }

                if (!switchMk.equals(vtepl2Bridge.getSwitchDeviceRef().getModelKey())) {
                    continue;
                }

                for (Reference r : vtepl2Bridge.getBridgedVlanL2NetworkRefs()) {
                    if (r.getModelKey().getObjectType() == ObjectType.PHYSICAL_VXLAN_L2_NETWORK_VALUE) {
                        return r;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Unable to find Physical Vxlan Layer2 Network for vlanL2=%s switches=%s", vlanLayer2Network.getModelKey(), switchMk), e);
            return null;
        }

        return null;
    }

    /**
     * Each switch is tried on its own, so a switch with no router device or no VTEP is logged or
     * skipped while the others still contribute. The Set collapses duplicate interfaces.
     */
    static Set<RouterInterface> getAllVTEPInterfaces(IReadSession session, Set<ModelKey> switchDeviceMks)
            throws PathComputationException {
        Set<RouterInterface> riMks = Sets.newHashSet();

        for (ModelKey mk : switchDeviceMks) {
            try {
                CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session.get(mk,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                RouterInterface vtepInterface = getVTEPInterface(session,
                        device.getRouterDevice().getModelKey());
                if (vtepInterface == null) {
                    continue;
                }
                riMks.add(vtepInterface);
            } catch (Exception e) {
                logger.error(String.format("Problem fetching VTEP interfaces on switch=%s", mk), e);
            }
        }

        return riMks;
    }

    /**
     * This method fetches Router Interface(VTEP) from Router Device
     */
    static RouterInterface getVTEPInterface(IReadSession session, ModelKey routerDeviceMk) {
        try {
            RouterDevice routerDevice = (RouterDevice) session.get( routerDeviceMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            if (routerDevice == null) {
                return null;
            }

            for (Reference r : CollectionUtils.emptyIfNull(routerDevice.getRouterInterfaces())) {
                RouterInterface routerInterface = r == null ?
                        null : (RouterInterface) session.get(r.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (routerInterface == null) {
                    continue;
                }
                if (routerInterface.getName().equals(VTEP_LOOPBACK_INTERFACE)) {
                    return routerInterface;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Couldn't fetch vtep interface for routerDevice=%s", routerDeviceMk), e);
            return null;
        }

        return null;
    }

	/*
     * True if the BGP EVPN feature is enabled and both src and dst are connected to EVPN, else false.
	 */
    public static boolean isCentrallyRouterOverlayPath(IReadSession session, NetworkEndpoint src,
                                                       NetworkEndpoint dest, IPolicyManager policyManager) {
        try {
            DataModel dataModel = DataModelFactory.createFromResources();
            FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);

            boolean bgpEVPNFeatureEnabled = featureManager.isFeatureEnabled(src.getModelKey().getCustomerId(),
                    ObjectInfo.FeatureType.BGPEVPN);

            logger.info("BGP EVPN feature is {} for customer {}", (bgpEVPNFeatureEnabled ? "enabled" : "disabled"),
                    src.getModelKey().getCustomerId());

            if (!bgpEVPNFeatureEnabled) {
                return false;
            }

            return isEndpointOnEVPN(src, session) && isEndpointOnEVPN(dest, session);
        } catch (Exception e) {
            logger.error("Exception while determining isEVPNPath", e);
        }

        return false;
    }

    /*
  Check whether the given source and destination belong to same Layer2Network or different.
   */
    public static String verifyAndGetPathType(IReadSession session, NetworkEndpoint src,
                                              NetworkEndpoint dest, RouterInterface sourceRouterInterface) {
        try {
            final Vnic srcVnic = (src == null || src.getModelKey().getObjectType() != ObjectType.VNIC_VALUE) ?
                    null : (Vnic) session.get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            if (srcVnic == null) {
                throw new PathComputationException(5000, "Unable to determine path");
            }

            final Layer2Network srcL2 = srcVnic.getLayer2Network() == null ?
                    null : (Layer2Network) session.get(srcVnic.getLayer2Network().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (srcL2 == null) {
                throw new PathComputationException(6002,
                        ErrorCodeUtils.getErrorMessage(session, 6002, src.getModelKey().getKey()));
            }

            if (dest == null) {
                throw new PathComputationException(5000, "Unable to determine path");
            }
            if (dest.getModelKey().getObjectType() == ObjectType.SECURITY_INTERNET_VALUE && "0.0.0.0".equalsIgnoreCase(dest.getIpAddress().getIpAddress())) {
                return PATH_TO_INTERNET;
            }
            final Vnic destVnic = (dest == null || dest.getModelKey().getObjectType() != ObjectType.VNIC_VALUE) ?
                    null : (Vnic) session.get(dest.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (destVnic == null) {
                throw new PathComputationException(5000, "Unable to determine path");
            }

            final Layer2Network destL2 = destVnic.getLayer2Network() == null ?
                    null : (Layer2Network) session.get(destVnic.getLayer2Network().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (destL2 == null) {
                throw new PathComputationException(6002,
                        ErrorCodeUtils.getErrorMessage(session, 6002, dest.getModelKey().getKey()));
            }

            // Only the VLAN range starts are compared. Source 100 with destination 100 is
            // SAME_L2_PATH even for distinct network objects, while 100 against 200 is
            // DIFFERENT_L2_PATH.
            if ((srcL2 instanceof VlanLayer2Network) && (destL2 instanceof VlanLayer2Network)) {
                if (((VlanLayer2Network) srcL2).getBackingNetwork().getVlan().getStart() !=
                        ((VlanLayer2Network) destL2).getBackingNetwork().getVlan().getStart()) {
                    return DIFFERENT_L2_PATH;
                }
            } else {
                throw new PathComputationException(5000, "Unable to determine path");
            }
            return SAME_L2_PATH;
        } catch (Exception e) {
            logger.error("Error while check CRB-EVPN conditions", e);
            // Any exception from the steps above, whatever its code, is logged and reaches the
            // caller as code 5000.
            throw new PathComputationException(5000, "Unable to determine path");
        }
    }
}
