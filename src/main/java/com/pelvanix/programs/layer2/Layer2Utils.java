/*
 * Static helpers that build, look up and relate layer 2 network model objects, and that pick the
 * gateway router interfaces of a layer 2 network. Each lookup rebuilds a guid with
 * getLayer2NetworkGuid from a domain, a backing network type and a network id, then reads that
 * guid and object type from a session. The getOrCreate methods return a new unsaved object built
 * with the same guid when nothing is found, so a later lookup of the same inputs finds it once it
 * is stored. Gateway selection first collects candidate router interfaces on the network, then
 * narrows them in order: by overlay context, by MAC tables of associated devices, then by physical
 * topology. The MAC step fills a map from associated device key to router interface that the
 * physical connectivity step reads, so the steps must run in that order.
 */
package com.pelvanix.programs.layer2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Compare;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IHost;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.NativeLayer2Network;
import com.pelvanix.model.core.NetworkEntityDiscoverySource;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PhysicalVxlanL2BackingNetwork;
import com.pelvanix.model.core.PhysicalVxlanLayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.UserDefinedSubnet;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanBackingNetwork;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.routing.lbprotocols.hsrp.HSRPState;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.routing.lbprotocols.vrrp.VRRPState;
import com.pelvanix.model.core.sdwan.SDWANLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.NSXTModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Topology;
import com.pelvanix.model.graph.TopologySpec;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.velocloud.VeloCloudLayer2Network;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.VmwareVxlanBackingNetwork;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.model.vmware.vcenter.core.IDistributedVirtualPortgroup;
import com.pelvanix.model.vmware.vcenter.core.IDistributedVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.layer3.juniperevpn.CentrallyRoutedOverlayUtils;
import com.pelvanix.programs.subnet.vlanmapping.UserDefinedL2Service;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static methods, and its one static field is the logger, so calls share no state beyond
 * the session and graph passed in.
 */
public final class Layer2Utils {
    private static Logger logger = LoggerFactory.getLogger(Layer2Utils.class);

    /**
     * Create a model object for layer 2 network. The name of the layer 2 network will be 'vlan-<id>'.
     *
     * @param vlan The VLAN.
     *
     * @return the VLAN based layer 2 network.
     */
    public static VlanLayer2Network createVlanLayer2Network(Vlan vlan) {
        // With the fixed default fabric domain and a Vlan whose toString gives 100, the guid is
        // default-layer2-fabric-vlan-100, the same guid that getOrCreateVlanBasedL2 and
        // getVlanBasedL2 compute for that Vlan.
        String id = getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.VLAN,
            vlan.toString());
        // The guid becomes both the object guid and the asset identifier of the new network.
        return createVlanLayer2NetworkWithPrefix(vlan, id);
    }

    /**
     * Callers may pass any guid, but the name still comes from the Vlan, so a Vlan printing as 100
     * is named vlan-100 whatever the guid is.
     */
    public static VlanLayer2Network createVlanLayer2NetworkWithPrefix(Vlan vlan, String id) {
        VlanLayer2Network l2 = new VlanLayer2Network();
        l2.setObjectGuid(id);
        l2.setName(getVlanName(vlan.toString()));
        l2.setAssetIdentifier(id);
        l2.setBackingNetworkType(ILayer2Network.BackingNetworkType.VLAN);
        // The backing network holds the Vlan's string form as its network id;
        // setUserDefinedSubnetsIntoLayer2 later uses that id to find user-defined subnets.
        VlanBackingNetwork backingNetwork = new VlanBackingNetwork();
        backingNetwork.setNetworkId(vlan.toString());
        backingNetwork.setVlan(vlan);
        l2.setBackingNetwork(backingNetwork);
        return l2;
    }

    /**
     * This method returns the vlanbased layer 2 network if it exists, otherwise null
     *
     * @param customerId
     * @param backingNetworkId
     * @param session
     * @return
     * @throws Exception
     */
    public static final VlanLayer2Network getVlanLayer2NetworkForId(int customerId, int backingNetworkId,
            IReadSession session) throws Exception {
        SessionUtils sessionUtils = new SessionUtils(session);
        // Uses the same guid scheme as createVlanLayer2Network, so backingNetworkId 100 looks up
        // default-layer2-fabric-vlan-100.
        String vlanLayer2Guid = getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, Integer.toString(backingNetworkId));
        // The read result is cast to VlanLayer2Network, so the guid must refer to an object of
        // type VLAN_L2_NETWORK.
        return (VlanLayer2Network) sessionUtils.get(customerId, vlanLayer2Guid, ObjectType.VLAN_L2_NETWORK,
                BaseCoreEntity.PropertyName._canonical.name())
                .get();
    }

    public static PhysicalVxlanLayer2Network createPhysicalVxlanLayer2Network(String domain, int vxLanId, String name,
            boolean isUniversal) {
        PhysicalVxlanLayer2Network l2 = new PhysicalVxlanLayer2Network();
        // Domain d1 and vxLanId 5001 give the guid d1-physical-vxlan-5001.
        String id =
                Layer2Utils.getLayer2NetworkGuid(domain, ILayer2Network.BackingNetworkType.PHYSICAL_VXLAN, "" + vxLanId);
        l2.setObjectGuid(id);
        l2.setName(name);
        l2.setAssetIdentifier(id);
        // The backing type is PHYSICAL_VXLAN, while the virtual wire type is still set to VXLAN.
        l2.setBackingNetworkType(ILayer2Network.BackingNetworkType.PHYSICAL_VXLAN);
        l2.setVirtualWireType(ILayer2Network.VirtualWireType.VXLAN);
        // A universal network spans several managers and gets MULTI_MANAGER scope; any other
        // network gets SINGLE_MANAGER scope.
        l2.setScopeType(isUniversal ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);
        PhysicalVxlanL2BackingNetwork backingNetwork = new PhysicalVxlanL2BackingNetwork();
        // The network id is the decimal text of vxLanId, the same text that appears at the end of
        // the guid.
        backingNetwork.setNetworkId("" + vxLanId);
        l2.setBackingNetwork(backingNetwork);
        return l2;
    }

    public static Layer2Network getPhysicalVxlanLayer2Network(int customerId, int vxLanId, String domain,
            ISession session) throws Exception {
        // String.valueOf gives the same text as the string concatenation used when the network is
        // created, so both compute an identical guid.
        String guid =
                Layer2Utils.getLayer2NetworkGuid(domain, ILayer2Network.BackingNetworkType.PHYSICAL_VXLAN,
                    String.valueOf(vxLanId));
        SessionUtils sessionUtils = new SessionUtils(session);
        return (Layer2Network) sessionUtils.get(customerId, guid, ObjectType.PHYSICAL_VXLAN_L2_NETWORK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    public static Layer2Network getOrCreatePhysicalVxlanBasedL2(int customerId, int vxLanId, String name, String domain,
            ISession session, boolean isUniversal) throws Exception {
        Layer2Network l2 = getPhysicalVxlanLayer2Network(customerId, vxLanId, domain, session);
        // An existing network is returned unchanged, so name and isUniversal only affect a newly
        // built network, and that new network is not saved here.
        return l2 == null ? createPhysicalVxlanLayer2Network(domain, vxLanId, name, isUniversal) : l2;
    }

    /**
     * Create a model object for a VXLAN based layer 2 network named after the logical switch.
     *
     * @param domain The domain.
     * @param vxLanId The VXLAN id.
     * @param logicalSwitchName The logical switch name.
     * @param isUniversal Whether the network spans multiple managers.
     *
     * @return the VXLAN based layer 2 network.
     */
    public static VxlanLayer2Network createVxlanLayer2Network(String domain, int vxLanId, String logicalSwitchName,
            boolean isUniversal) {
        VxlanLayer2Network l2 = new VxlanLayer2Network();
        // The VIRTUAL_WIRE backing type maps to the -vxlan- infix, so domain d1 and vxLanId 5001
        // give d1-vxlan-5001.
        String id = getLayer2NetworkGuid(domain, ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, "" + vxLanId);
        l2.setObjectGuid(id);
        l2.setName(logicalSwitchName);
        l2.setAssetIdentifier(id);
        l2.setBackingNetworkType(ILayer2Network.BackingNetworkType.VIRTUAL_WIRE);
        l2.setVirtualWireType(ILayer2Network.VirtualWireType.VXLAN);
        l2.setScopeType(isUniversal ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);
        // The backing network keeps both the logical switch name and the vxLanId text used as the
        // network id.
        VmwareVxlanBackingNetwork backingNetwork = new VmwareVxlanBackingNetwork();
        backingNetwork.setLogicalSwitchName(logicalSwitchName);
        backingNetwork.setNetworkId("" + vxLanId);
        l2.setBackingNetwork(backingNetwork);
        return l2;
    }

    /**
     * Changes l2 in place and does not save it. It finds the user-defined subnets for the backing
     * network id, then either removes the user-defined discovery source and the addresses that
     * only user input gave, or adds the source and reconciles addresses with the subnets' current
     * CIDRs.
     */
    public static void setUserDefinedSubnetsIntoLayer2(int customerId, ISession session, Layer2Network l2)
            throws Exception {
        // A null network is logged and skipped instead of failing the caller.
        if (l2 == null) {
            logger.warn("No layer 2 available for setting user defined subnet references for customer {}", customerId);
            return;
        }
        UserDefinedL2Service udl2Service = new UserDefinedL2Service(customerId, session);
        // The backing network id is the lookup key for user-defined subnets, so without a backing
        // network there is nothing to look up.
        if (l2.getBackingNetwork() == null) {
            logger.info("Can't proceed as Backing network is not set for l2 {}", l2.getModelKey());
            return;
        }
        String networkId = l2.getBackingNetwork().getNetworkId();
        // The references are copied into a new HashSet before they are stored on the network.
        Set<Reference> userDefinedSubnetRefs = Sets.newHashSet(udl2Service.getUserDefinedSubnetsForNetworkId(networkId));
        // The stored references are replaced even when the lookup returns none, which clears any
        // earlier references.
        l2.setUserDefinedSubnets(userDefinedSubnetRefs);
        if (NullOrEmpty.isTrue(userDefinedSubnetRefs)) {
            // remove user defined network addr info
            Set<NetworkEntityDiscoverySource> discoverySrc = l2.getL2NetworkDiscoverySource();
            // The source set is changed and then set back on the network, so the network receives
            // the updated set.
            if (discoverySrc.contains(NetworkEntityDiscoverySource.USER_DEFINED)) {
                discoverySrc.remove(NetworkEntityDiscoverySource.USER_DEFINED);
                l2.setL2NetworkDiscoverySource(discoverySrc);
            }
            Set<IpAddress> trueUdNetworkAddrs = getTrueUserDefinedNetworkAddresses(l2);
            Set<IpAddress> networkAddrs = l2.getNetworkAddresses();
            networkAddrs.removeAll(trueUdNetworkAddrs);
            l2.setNetworkAddresses(networkAddrs);
            // Cleared only after the removal above, or the user-only addresses could no longer be
            // computed.
            l2.setUserDefinedNetworkAddresses(Collections.emptySet());
        } else {
            logger.info("Found a user defined layer2 entity with the same vlan id {}", networkId);
            Set<NetworkEntityDiscoverySource> discoverySrc = l2.getL2NetworkDiscoverySource();
            // The USER_DEFINED source is added only once, even when this method runs again for the
            // same network.
            if (!discoverySrc.contains(NetworkEntityDiscoverySource.USER_DEFINED)) {
                discoverySrc.add(NetworkEntityDiscoverySource.USER_DEFINED);
                l2.setL2NetworkDiscoverySource(discoverySrc);
            }
            // get exixting user defined network addresses
            Set<ModelKey> udsMKs = Reference.toModelKeys(userDefinedSubnetRefs);
            SessionUtils sessionUtils = new SessionUtils(session);
            // Loads the referenced subnet entities by model key so that their CIDRs can be read.
            Iterable<UserDefinedSubnet> userDefinedSubnets =
                (Iterable<UserDefinedSubnet>) sessionUtils.<UserDefinedSubnet>getEntities(udsMKs,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            Set<IpAddress> existingUdNetworkAddrs = Sets.newHashSet();
            for (UserDefinedSubnet userDefinedSubnet : userDefinedSubnets) {
                existingUdNetworkAddrs.add(userDefinedSubnet.getCidr());
            }
            // Must be read before the user-defined addresses are overwritten on the next lines,
            // since it describes the previous state.
            Set<IpAddress> prevUserDefinedNetworkAddrs = getTrueUserDefinedNetworkAddresses(l2);
            // Previous user-only addresses that are no longer a subnet CIDR. If the previous
            // user-only set is {A, B} and the current CIDRs are {B, C}, the removed set is {A}.
            Set<IpAddress> removedUdNetworkAddrs = Sets.difference(prevUserDefinedNetworkAddrs,
                existingUdNetworkAddrs);
            l2.setUserDefinedNetworkAddresses(existingUdNetworkAddrs);

            // now, compute layer2's network address as a combination of existing and condition based on new added
            // discovery
            Set<IpAddress> networkAddrs = l2.getNetworkAddresses();
            // Removal happens before the add, so an address that is both removed and current
            // stays. Continuing the example, A leaves and B and C end up present. Addresses that
            // were also discovered are never in the removed set, so they stay.
            networkAddrs.removeAll(removedUdNetworkAddrs);
            networkAddrs.addAll(existingUdNetworkAddrs);
            l2.setNetworkAddresses(networkAddrs);
        }
    }

    public static Layer2Network getOrCreateVlanBasedL2(int customerId, Vlan vlan, ISession session) throws Exception {
        // Same guid scheme as createVlanLayer2Network, so a network built there and saved is the
        // one found here.
        String id = getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.VLAN,
            vlan.toString());
        SessionUtils sessionUtils = new SessionUtils(session);
        VlanLayer2Network l2 = (VlanLayer2Network) sessionUtils
            .get(customerId, id, ObjectType.VLAN_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name())
            .get();
        // When the network is missing, the new object is returned unsaved, and the caller must
        // store it.
        return l2 == null ? createVlanLayer2Network(vlan) : l2;
    }

    /**
     * Read-only variant: nothing is created, and the result of the read is returned as it is.
     */
    public static Layer2Network getVlanBasedL2(int customerId, Vlan vlan, IReadSession session) throws Exception {
        String id = getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.VLAN,
            vlan.toString());
        SessionUtils sessionUtils = new SessionUtils(session);
        return (Layer2Network) sessionUtils.get(customerId, id, ObjectType.VLAN_L2_NETWORK,
            BaseCoreEntity.PropertyName._canonical.name()).get();
    }


    public static PolicyManagerSegment getOrCreatePolicyManagerSegment(int customerId, String managerId,
            String segmentId, ISession session) throws Exception {
        // For POLICYSEGMENT, getLayer2NetworkGuid hands the whole guid to PolicyManagerGuidCreator
        // with the manager id as domain. Creation is left to SessionUtils.getOrCreateObject
        // instead of a local builder.
        String id = getLayer2NetworkGuid(managerId, ILayer2Network.BackingNetworkType.POLICYSEGMENT, segmentId);
        SessionUtils sessionUtils = new SessionUtils(session);
        return (PolicyManagerSegment) sessionUtils.getOrCreateObject(customerId, id,
            ObjectType.POLICYMANAGER_SEGMENT, BaseCoreEntity.PropertyName._canonical.name());
    }

    public static PolicyManagerSegment getPolicyManagerSegment(int customerId, String segmentId, IReadSession session)
            throws Exception {
        // Passes Layer3Domain.DEFAULT_DOMAIN_NAME where getOrCreatePolicyManagerSegment passes a
        // manager id.
        String id = getLayer2NetworkGuid(Layer3Domain.DEFAULT_DOMAIN_NAME,
            ILayer2Network.BackingNetworkType.POLICYSEGMENT,
                segmentId);
        SessionUtils sessionUtils = new SessionUtils(session);
        return (PolicyManagerSegment) sessionUtils.get(customerId, id, ObjectType.POLICYMANAGER_SEGMENT,
            BaseCoreEntity.PropertyName._canonical.name())
            .get();
    }

    /**
     * The guid is used as given and is not built through getLayer2NetworkGuid.
     */
    public static Layer2Network getOrCreateNativeVlanL2(int customerId, String guid, ISession session)
            throws Exception {
        SessionUtils sessionUtils = new SessionUtils(session);
        Layer2Network l2 = (Layer2Network) sessionUtils
            .get(customerId, guid, ObjectType.NATIVE_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l2 == null) {
            l2 = new NativeLayer2Network();
            l2.setObjectGuid(guid);
            l2.setName(guid);
            // The asset identifier is read back from the name, which was just set to the guid, so
            // all three values are equal.
            l2.setAssetIdentifier(l2.getName());
            // Backing type NONE marks a native network; no backing network object is set here.
            l2.setBackingNetworkType(ILayer2Network.BackingNetworkType.NONE);
        }
        return l2;
    }

    public static Layer2Network getOrCreateVxlanBasedL2(int customerId, int vxLanId, String logicalSwitchName,
            String domain, ISession session, boolean isUniversal) throws Exception {
        Layer2Network l2 = getVxlanLayer2Network(customerId, vxLanId, domain, session);
        // Same pattern as the physical VXLAN variant: an existing network is returned as is,
        // otherwise an unsaved one is built from the given logical switch name and scope.
        return l2 == null ? createVxlanLayer2Network(domain, vxLanId, logicalSwitchName, isUniversal) : l2;
    }

    public static Layer2Network getVxlanLayer2Network(int customerId, int vxLanId, String domain, ISession session)
            throws Exception {
        // VIRTUAL_WIRE matches the type used by createVxlanLayer2Network, so both produce
        // domain-vxlan-id.
        String guid =
                Layer2Utils.getLayer2NetworkGuid(domain, ILayer2Network.BackingNetworkType.VIRTUAL_WIRE,
                    String.valueOf(vxLanId));
        SessionUtils sessionUtils = new SessionUtils(session);
        return (Layer2Network) sessionUtils.get(customerId, guid, ObjectType.VXLAN_L2_NETWORK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    /**
     * A network id of 100 gives vlan-100.
     */
    public static String getVlanName(String networkId) {
        return String.format("%s%s", "vlan-", networkId);
    }

    /**
     * Builds the layer 2 network guid from the domain, the backing network type and the network id.
     *
     * @param domain
     * @param networkType
     * @param networkId
     * @return
     */
    public static String getLayer2NetworkGuid(String domain, ILayer2Network.BackingNetworkType networkType,
            String networkId) {
        // Only the type and id are checked. StringBuilder.append writes a null domain as the text
        // null.
        Preconditions.checkNotNull(networkType, "network type");
        Preconditions.checkNotNull(networkId, "networkId");
        StringBuilder sb = new StringBuilder();
        sb.append(domain);
        // Infixes: VLAN gives -vlan-, VIRTUAL_WIRE gives -vxlan-, NONE gives -native-, and
        // PHYSICAL_VXLAN gives -physical-vxlan-. For example, d1 with VLAN and 100 gives
        // d1-vlan-100.
        switch (networkType) {
            case VLAN: {
                sb.append("-vlan-");
                break;
            }
            case VIRTUAL_WIRE: {
                sb.append("-vxlan-");
                break;
            }
            case NONE: {
                sb.append("-native-");
                break;
            }
            case POLICYSEGMENT: {
                // Returns early, so for policy segments the guid comes from
                // PolicyManagerGuidCreator alone and the builder text is discarded.
                return new PolicyManagerGuidCreator().createGuid(ObjectType.POLICYMANAGER_SEGMENT, domain, networkId);
            }
            case PHYSICAL_VXLAN: {
                sb.append("-physical-vxlan-");
                break;
            }
            // Any other backing type is rejected, so every lookup or create method that receives
            // an unlisted type fails here.
            default: {
                throw new IllegalArgumentException("Illegal Backing Network " + networkType);
            }
        }
        sb.append(networkId);
        return sb.toString();
    }

    public static Vmknic getConnectedVtep(ModelGraph modelGraph, ModelKey vnic, IHost host) {
        // Walks from the vnic to its port group's layer 2 switches, keeps only switches on the
        // given host, goes to their switch ports, keeps UNDERLAY ports, and then follows their
        // underlay vmknic.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
            .start(vnic.getKey())
            .rel("switchPortGroup.deviceL2Switches")
            .filter("host.modelKey", Compare.EQUAL,
                host.getModelKey())
            .rel("switchPortBases")
            .filter("connectionType", Compare.EQUAL,
                ISwitchPort.ConnectionType.UNDERLAY)
            .rel("underlayVmknic")
            .build();
        // Only the first vertex the traversal yields is used, so when several match, the choice
        // follows traversal order.
        return (Vmknic) new EntityUtils().first(processor);
    }

    public static SwitchPort getVmknicConnectedPnic(IHost host, Vmknic vmknic, ModelGraph modelGraph) {
        // Same walk as getConnectedVtep, starting at the vmknic. It ends at the host's switch
        // ports and keeps only SwitchPort instances instead of following a vmknic.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
            .start(vmknic.getModelKey().getKey())
            .rel("switchPortGroup.deviceL2Switches")
            .filter("host.modelKey", Compare.EQUAL,
                host.getModelKey())
            .rel("switchPortBases")
            .filterClass(SwitchPort.class)
            .build();
        return (SwitchPort) new EntityUtils().first(processor);
    }

    public static IDistributedVirtualPortgroup getConnectedDvpg(ModelKey nicKey, ModelGraph modelGraph) {
        // One hop from the nic vertex along distributedVirtualPortgroup; the first result is cast
        // to a portgroup.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
            .start(nicKey.getKey())
            .rel("distributedVirtualPortgroup")
            .build();
        return (IDistributedVirtualPortgroup) new EntityUtils().first(processor);
    }

    public static IDistributedVirtualSwitch getConnectedDvs(IDistributedVirtualPortgroup dvpg, ModelGraph modelGraph) {
        // One hop from the portgroup along distributedVirtualSwitch.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
            .start(dvpg.getModelKey().getKey())
            .rel("distributedVirtualSwitch")
            .build();
        return (IDistributedVirtualSwitch) new EntityUtils().first(processor);
    }

    public static ModelKey getAssociatedL2Network(ModelGraph modelGraph, ISession session,
            RouterInterface routerInterface, VCManager vcManager, IEntityAssociationService iIdEntityAssociateService)
            throws Exception {
        // Without a connected-to name there is no key for either branch, so null is returned.
        if (routerInterface.getConnectedToName() == null) {
            logger.error("ConnectedTo Field not set for router interface {}", routerInterface.getModelKey());
            return null;
        }
        // A VXLAN connected-to name is looked up as a virtual wire guid. When that fails, the
        // method falls through to return null and does not try the portgroup branch.
        if (VMwareModelUtils.isVxlan(routerInterface.getConnectedToName())) {
            ModelKey l2nModelKey = findNetworkBasedOnVirtualWireId(session, routerInterface, vcManager);
            if (l2nModelKey != null) {
                return l2nModelKey;
            }
            logger.warn("Failed to find layer2 network for virtualwire {}", routerInterface.getConnectedToName());
        } else {
            String dvpgId = routerInterface.getConnectedToName();
            int customerId = routerInterface.getModelKey().getCustomerId();
            // Any other name is treated as a portgroup id and resolved, within the vCenter
            // manager, to portgroup references.
            Set<Reference> dvpgRefs = iIdEntityAssociateService
                .getAssociatedReferences(customerId, dvpgId, ObjectType.DVPG, vcManager.getManagerId());
            if (NullOrEmpty.isTrue(dvpgRefs)) {
                logger.info("No non-deleted DVPG references found for dvpgId {}, maganer {} for customer {}", dvpgId,
                    vcManager.getManagerId(), customerId);
                return null;
            }
            // Only a single match is accepted. Two or more references are treated like none, and
            // the method does not choose between them.
            if (dvpgRefs.size() != 1) {
                logger.info(
                    "More than one non-deleted DVPG references {} found for dvpgId {}, maganer {} for customer {}",
                    dvpgRefs,
                    dvpgId, vcManager.getManagerId(), customerId);
                return null;
            }
            Reference dvpgRef = dvpgRefs.iterator().next();
            // The layer 2 network is then found from the portgroup in the model graph.
            ILayer2Network network = ProgramUtils.findL2NetworkForDvpg(modelGraph, dvpgRef.getModelKey());
            if (network != null) {
                return network.getModelKey();
            }
        }
        return null;
    }

    public static ModelKey findNetworkBasedOnVirtualWireId(ISession session, RouterInterface routerInterface,
            VCManager vcManager) {
        try {
            // The customer id comes from the router interface, so the lookup stays within that
            // customer.
            int customerId = routerInterface.getModelKey().getCustomerId();
            if (vcManager == null) {
                logger.error("VC Manager is null..");
                return null;
            }
            // This guid comes from VMwareModelUtils.getObjectGuid with the manager id, not from
            // getLayer2NetworkGuid.
            String virtualWireGuid = VMwareModelUtils.getObjectGuid(routerInterface.getConnectedToName(),
                vcManager.getManagerId());
            SessionUtils sessionUtils = new SessionUtils(session);

            VxlanLayer2Network layer2Network = (VxlanLayer2Network) sessionUtils
                .get(customerId, virtualWireGuid, ObjectType.VXLAN_L2_NETWORK,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (layer2Network != null) {
                return layer2Network.getModelKey();
            }
            logger.warn("No L2Network found for guid {}", virtualWireGuid);
        } catch (Exception ex) {
            logger.error("Failed to associate router interface {} with vxlan based l2n",
                routerInterface.getObjectGuid(), ex);
        }
        return null;
    }

    /**
     * Checks if only user defined discovery source passed in.
     *
     * @param l2
     *
     * @return
     */
    public static boolean isLayer2UserDefinedOnly(Layer2Network l2) {
        if (l2 == null) {
            return false;
        }
        Set<NetworkEntityDiscoverySource> vlanSrcs = l2.getL2NetworkDiscoverySource();
        // True needs exactly one source. More than one source, or an empty set, gives false.
        if (vlanSrcs.size() > 1 || NullOrEmpty.isTrue(vlanSrcs)) {
            return false;
        }
        Iterator<NetworkEntityDiscoverySource> iter = vlanSrcs.iterator();
        // The set has exactly one element at this point, so checking the first element covers the
        // whole set.
        return iter.next().equals(NetworkEntityDiscoverySource.USER_DEFINED);
    }

    // user defined network addresses that are not also discovered
    private static Set<IpAddress> getTrueUserDefinedNetworkAddresses(Layer2Network l2) {
        // Guava's Sets.difference returns a view. With user-defined {A, B} and discovered {B}, the
        // result is {A}.
        Set<IpAddress> udNetworkAddrs = l2.getUserDefinedNetworkAddresses();
        Set<IpAddress> discNetworkAddrs = l2.getDiscoveredNetworkAddresses();
        return Sets.difference(udNetworkAddrs, discNetworkAddrs);
    }

    /**
     * Returns the RouterInterfaces on the L2 network that match the default gateway ip
     *
     * @param l2MK Layer2 MK
     * @param defaultGateway Default GW IP
     * @param modelGraph Graph to search
     * @param rNicVertex - The vertex of the router interface node whose mac is used for filtering
     *
     * @return List<RouterInterface>
     */
    public static List<RouterInterface> getGatewayRouterInterfaces(ModelKey l2MK, String defaultGateway,
            Vertex<?> rNicVertex, IReadSession session, ModelGraph modelGraph) {
        // Returns null, not an empty list, when no candidate matches the gateway. A single
        // candidate is returned without filtering.
        List<RouterInterface> routerInterfaces = getGatewayRouterInterfaces(l2MK, defaultGateway, modelGraph, session);
        if (NullOrEmpty.isTrue(routerInterfaces)) {
            return null;
        }
        logger.debug("Got {} routerinterfaces for gateway {}", routerInterfaces.size(), defaultGateway);
        //also lets do some filtering if size > 1
        if (routerInterfaces.size() == 1) {
            return routerInterfaces;
        }
        String filterByMac = null;
        try {
            // The vertex's raw element must be a Node whose data is an L3RouterInterfaceNode. A
            // failed cast or read is caught below and leaves the MAC unset.
            Node n = (Node) rNicVertex.getRawElement();
            L3RouterInterfaceNode rnic = (L3RouterInterfaceNode) n.getData();
            ModelKey riMK = rnic.getRouterInterface().getModelKey();
            // The router interface is reloaded from the session to read its physical address.
            RouterInterface ri = (RouterInterface) session
                .get(riMK, BaseCoreEntity.PropertyName._canonical.name())
                .get();
            filterByMac = ri.getPhysicalAddress();
            logger.info("FilterByMac is {} for ri {}-{}", filterByMac, ri.getModelKey().getKey(), ri.getName());
        } catch (Exception e) {
            logger.info("Exception getting ri mac ", e);
        }

        // Without a MAC to match, the unfiltered candidates are returned.
        if (NullOrEmpty.isTrue(filterByMac)) {
            return routerInterfaces;
        }

        List<RouterInterface> filteredList = Lists.newArrayList();
        // This map is needed only by the physical connectivity step, which this overload does not
        // run.
        Map<String, RouterInterface> assocDeviceMKToRouterInterface = Maps.newHashMap();
        logger.info("Attempting filtering using  mac {}", filterByMac);
        try {
            // A failure part way through can leave some matches in filteredList, and those are
            // still returned if there are any.
            filterUsingMacAddress(filterByMac, modelGraph, session, routerInterfaces, filteredList,
                    assocDeviceMKToRouterInterface);
        } catch (Exception e) {
            logger.info("Exception filtering by mac", e);
        }
        logger.info("Num Filtered ri's by mac found. {}", filteredList.size());
        // Matches are returned when there is at least one. Otherwise the full candidate list is
        // returned, so a failed filter never drops every candidate.
        if (NullOrEmpty.isFalse(filteredList)) {
            return filteredList;
        }

        logger.info("No filtered ri found. Returning the original list of routerinterfaces");
        return routerInterfaces;
    }

    /**
     * Returns the RouterInterfaces on the L2 network that match the default gateway ip
     *
     * @param l2MK Layer2 MK
     * @param defaultGateway Default GW IP
     * @param modelGraph Graph to search
     *
     * @return List<RouterInterface>
     */
    public static List<RouterInterface> getGatewayRouterInterfaces(ModelKey l2MK, String defaultGateway,
            Graph modelGraph, NetworkEndpoint src, IReadSession session, SearchUtils searchUtils,
            IPolicyManager policyManager) throws Exception {

        // For a standalone VLAN segment, look up the gateway router interfaces on its underlying VLAN layer 2 network.
        ModelKey underlyingL2 = l2MK;
        // The network is loaded to check whether it is a standalone VLAN segment.
        ILayer2Network layer2Network =
            (ILayer2Network) session.get(l2MK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (NSXTModelUtils.isStandaloneVlan(layer2Network)) {
            // Gateways are then searched on the segment's VLAN layer 2 network instead of on the
            // segment itself.
            underlyingL2 = ((NSXTLayer2Network) layer2Network).getVlanLayer2Network().getModelKey();
        }
        List<RouterInterface> routerInterfaces = getGatewayRouterInterfaces(underlyingL2, defaultGateway, modelGraph,
            session);
        // As in the other overload, no candidates gives null, and a single candidate skips all
        // filtering.
        if (NullOrEmpty.isTrue(routerInterfaces)) {
            return null;
        }

        //also lets do some filtering if size > 1
        if (routerInterfaces.size() == 1) {
            return routerInterfaces;
        }
        // The later filters need a vnic source, so any other source, or a null one, gets the full
        // candidate list.
        if (null == src || !ModelUtils.isVnic(src.getModelKey())) {
            logger.info("Not a vnic {}", (null == src) ? "null" : src.getModelKey());
            return routerInterfaces;
        }
        List<RouterInterface> filteredList = Lists.newArrayList();

        //
        // First try filtering based on the centrally routed overlay context
        //
        filteredList.addAll(CentrallyRoutedOverlayUtils.filteredRouterInterfaces(src, routerInterfaces, session));
        if (NullOrEmpty.isFalse(filteredList)) {
            return filteredList;
        }
        Map<String, RouterInterface> assocDeviceMKToRouterInterface = Maps.newHashMap();
        // The source is loaded as a NumberedNetworkInterface so that its MAC can be read.
        NumberedNetworkInterface srcNic =
                (NumberedNetworkInterface) session.get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                        .get();
        logger.info("Attempting filtering using src vnic mac {}", srcNic.getPhysicalAddress());
        try {
            // Besides adding MAC matches, this call fills the device-to-interface map that the
            // physical connectivity step needs.
            filterUsingMacAddress(srcNic.getPhysicalAddress(), modelGraph, session, routerInterfaces, filteredList,
                    assocDeviceMKToRouterInterface);
        } catch (Exception e) {
            logger.info("Exception filtering by mac", e);
        }
        logger.info("Num Filtered ri's by mac found. {}", filteredList.size());
        if (NullOrEmpty.isFalse(filteredList)) {
            return filteredList;
        }

        logger.info("Attempting filtering using src physical connectivity {}", srcNic.getModelKey());
        try {
            // Runs only when the MAC filter found nothing, and it relies on the map filled above.
            // If the MAC step failed before filling the map, this step adds nothing.
            filterUsingPhysicalConnectivity(srcNic, session, filteredList, assocDeviceMKToRouterInterface);
        } catch (Exception e) {
            logger.info("Exception filtering by physical connectivity", e);
        }
        logger.info("Num Filtered ri's by physical connectivity. {}", filteredList.size());
        if (NullOrEmpty.isFalse(filteredList)) {
            return filteredList;
        }

        logger.info("No filtered ri found. Returning the original list of routerinterfaces");
        return routerInterfaces;
    }

    protected static List<RouterInterface> getGatewayRouterInterfaces(ModelKey l2MK, String defaultGateway,
            Graph modelGraph, IReadSession session) {
        // Starts at the layer 2 network vertex and follows gatewayRouterNetworkInterfaces, keeping
        // only the interfaces that the predicate accepts.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
            .start(l2MK.getKey())
            .rel("gatewayRouterNetworkInterfaces")
            .filterFunction(vertex -> {
                RouterInterface entity = (RouterInterface) ((Vertex<?>) vertex).getRawElement();
                logger.info("evaluating RI {} AdministrativeStatus {} LbState {}",
                    entity.getObjectGuid(), entity.getAdministrativeStatus(),
                    (entity.getLbState() == null) ? null : entity.getLbState().getState());
                // An interface with a load-balancing state passes only if that state is HSRP
                // active or VRRP master, compared ignoring case, or the other protocols' active
                // state, compared exactly. An interface with no state skips this check.
                if (entity.getLbState() != null && !HSRPState.ACTIVE.getState().equalsIgnoreCase(
                    entity.getLbState().getState()) && !VRRPState.MASTER.getState().equalsIgnoreCase(
                        entity.getLbState().getState()) && !OtherState.ACTIVE.getState().equals(
                            entity.getLbState().getState())) {
                    logger.info("Not processing RI {} State {}", entity.getObjectGuid(),
                        entity.getLbState().getState());
                    return false;
                } else {
                    logger.info("evaluating RI {}", entity.getObjectGuid());
                    // Administratively down interfaces are dropped even if they carry the gateway
                    // address.
                    if (AdministrativeStatus.DOWN == entity.getAdministrativeStatus()) {
                        logger.info("RouterInterface {} is administratively down", entity.getObjectGuid());
                        return false; // do not add.
                    } else {
                        for (IpV4Address address : entity.getIPv4Addresses()) {
                            if (address.getIpAddress().equalsIgnoreCase(defaultGateway)) {
                                return true;
                            }
                        }
                    }
                    // Logged once for every rejected interface that reaches this point, not once
                    // per call.
                    logger.error("No RouterInterface found with gateway {}", defaultGateway);
                }

                return false;
            })
            .build();
        List<RouterInterface> routerInterfaces = Lists.newArrayList();
        // Candidates are collected in the order the traversal yields them.
        while (processor.hasNext()) {
            routerInterfaces.add((RouterInterface) ((Vertex<?>) processor.next()).getRawElement());
        }

        return routerInterfaces;
    }

    private static void filterUsingMacAddress(String mac, Graph modelGraph, IReadSession session,
            List<RouterInterface> routerInterfaces, List<RouterInterface> filteredList,
            Map<String, RouterInterface> assocDeviceMKToRouterInterface) throws Exception {
        // The set holds the given MAC together with the forms from ModelUtils.getAlternateForms,
        // so table rows can match any of these forms.
        Set<String> alternateForms = new HashSet<>();
        alternateForms.add(mac);
        alternateForms.addAll(ModelUtils.getAlternateForms(mac));
        logger.info("Alternate forms {}", alternateForms);

        for (RouterInterface ri : routerInterfaces) {
            // Follows the router device's associatedDevices relation to find the switches whose
            // MAC tables are checked.
            Processor<Vertex, Vertex> processor1 = new PathProcessorBuilder(modelGraph)

                    .start(ri.getRouterDevice().getModelKey().getKey())

                    .rel("->associatedDevices")

                    .build();
            List<Reference> associatedDevices = Lists.newArrayList();
            while (processor1.hasNext()) {
                Reference associatedDeviceRef = Reference.createCanonicalRef((IEntity) processor1.next().getRawElement());
                // Only Cisco N5K, fabric interconnect and L3 switch devices are kept. Each kept
                // device key is mapped to this interface, and a later interface on the same device
                // replaces the earlier entry.
                if (ObjectType.CISCO_N5K_DEVICE.getNumber() == associatedDeviceRef.getModelKey().getObjectType()
                        || ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber() == associatedDeviceRef.getModelKey()
                        .getObjectType()
                        || ObjectType.CISCO_L3SWITCH_DEVICE.getNumber() == associatedDeviceRef.getModelKey()
                        .getObjectType()) {
                    associatedDevices.add(associatedDeviceRef);
                    assocDeviceMKToRouterInterface.put(associatedDeviceRef.getModelKey().getKey(), ri);
                }
            }
            // With no MAC, the map is still filled above for the physical connectivity step, but
            // the table scan is skipped.
            if (mac == null) {
                continue;
            }
            for (Reference associatedDevice : associatedDevices) {
                logger.info("Processing associatedDevice {}", associatedDevice.getModelKey().getKey());
                try {
                    // Reads the runtime property of the device and casts it to
                    // L3SwitchDeviceRuntime. Any failure is caught for this device alone, and the
                    // scan moves on to the next device.
                    L3SwitchDeviceRuntime deviceRuntime =
                            (L3SwitchDeviceRuntime) session
                                    .get(associatedDevice.getModelKey(),
                                            BaseCoreEntity.PropertyName._runtime.name())
                                    .get();
                    if (null != deviceRuntime.getMacAddTable()) {
                        logger.info("Processing associatedDevice mac table having {} rows",
                                deviceRuntime.getMacAddTable().getRows().size());
                        for (MacAddressRow row : deviceRuntime.getMacAddTable().getRows()) {
                            // Each matching row adds the interface, so the same interface can
                            // appear more than once when several rows or devices match.
                            if (alternateForms.contains(row.getMac())) {
                                logger.info("Found Match {}", row.getMac());
                                filteredList.add(ri);
                            } else {
                                logger.debug("Did not Match {}", row.getMac());
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.info("Error while fetching/processing deviceRuntime for " + associatedDevice.getModelKey(),
                            e);

                }
            } // for all associated Devices/reference

        } // for all RI's
    }

    private static void filterUsingPhysicalConnectivity(NumberedNetworkInterface srcNic, IReadSession readSession,
            List<RouterInterface> filteredList, Map<String, RouterInterface> assocDeviceMKToRouterInterface)
            throws Exception {
        // A null nic is logged and adds nothing.
        if (null == srcNic) {
            logger.warn("Nic is null");
            return;
        }
        DataModel dataModel = DataModelFactory.createFromResources();
        // Opens a new session over the read session's config store and init time, as the topology
        // computation below uses it.
        ISession session = SessionFactory.getInstance()
                .getSession(readSession.getConfigStore(), dataModel, readSession.getSessionInitTime(),
                        ISession.SessionStorePolicy.SESSION_TIME, new ChangeEventQueue());

        logger.info("processing physical connectivity for {}", srcNic.getModelKey());
        ModelKey srcVmMk = null;
        // Only a Vnic gives a virtual machine key. Other nic types return without adding anything.
        if (srcNic instanceof Vnic) {
            srcVmMk = ((Vnic) srcNic).getVirtualMachine().getModelKey();
        }
        if (null == srcVmMk) {
            return;
        }
        int customerId = srcVmMk.getCustomerId();
        GraphIdentifier<ModelKey> graphIdentifier =
                createVMGraphIdentifier(srcVmMk, GraphIdentifier.GraphType.VM_UNDERLAY_TOPOLOGY);
        // The topology spec reuses the session's init time and the container member setting of the
        // VM underlay graph type.
        TopologySpec topologySpec = new TopologySpec(graphIdentifier, true, customerId,
                session.getSessionInitTime(),
                graphIdentifier.getGraphType().resolveContainerMemberNames);

        Topology topology =
                StoreProgramLibrary
                        .computeGraph(graphIdentifier, session, topologySpec, true, null,
                                DomainUniqueIdService.getInstance(session.getConfigStore()), null, null)
                        .call().build();

        // Any graph node whose id is a device key recorded by the MAC step adds that device's
        // router interface.
        for (String id : topology.getGraph().getAllIds()) {
            if (assocDeviceMKToRouterInterface.containsKey(id)) {
                filteredList.add(assocDeviceMKToRouterInterface.get(id));
                logger.info("Adding ri {} due to physical connectivity", assocDeviceMKToRouterInterface.get(id));
            }
        }
    }

    private static GraphIdentifier<ModelKey> createVMGraphIdentifier(ModelKey vmMk,
            GraphIdentifier.GraphType graphType) {
        // Describes an L2 underlay and overlay graph of the given type for one VM, with the VM as
        // the only object of interest.
        GraphIdentifier<ModelKey> gi = new GraphIdentifier<>();
        gi.setCustomerId(vmMk.getCustomerId());
        gi.setGraphType(graphType);
        gi.setGraphLevel(GraphIdentifier.GraphLevel.L2_UNDERLAY_OVERLAY);
        gi.setObjectsOfInterest(Arrays.asList(vmMk));
        return gi;
    }

    /**
     * This method returns the sdwan vlanbased layer 2 network if it exists or creates a new one
     *
     * @param customerId
     * @param vlan the vlanid based layer2 network should be created.
     * @param vlanName
     * @param session
     * @return
     * @throws Exception
     */
    public static SDWANLayer2Network getOrCreateSDWANLayer2Network(int customerId, String managerId,
            String edgeEntityId, Vlan vlan, String vlanName, ISession session)
            throws Exception {
        // Manager m1, edge e7 and a Vlan printing as 100 give the guid [m1]-e7-vlan-100.
        String l2Guid = getSDWANLayer2NetworkGuid(managerId, edgeEntityId, vlan);
        SessionUtils sessionUtils = new SessionUtils(session);
        SDWANLayer2Network l2 = (SDWANLayer2Network) sessionUtils
                .get(customerId, l2Guid,
                        ObjectType.VELOCLOUD_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name())
                .get();
        // When the network is missing, the new object is returned unsaved.
        return (l2 == null) ? createSDWANLayer2Network(l2Guid, vlan, vlanName) : l2;
    }

    private static SDWANLayer2Network createSDWANLayer2Network(String l2Guid, Vlan vlan, String vlanName) {
        // The concrete type built is VeloCloudLayer2Network, with a VLAN backing network like the
        // one built by createVlanLayer2NetworkWithPrefix.
        SDWANLayer2Network l2 = new VeloCloudLayer2Network();
        l2.setObjectGuid(l2Guid);
        // Vlan 100 named guest gives the name 100-guest.
        l2.setName(getSDWANVlanName(vlan.toString(), vlanName));
        l2.setAssetIdentifier(l2Guid);
        l2.setBackingNetworkType(ILayer2Network.BackingNetworkType.VLAN);
        VlanBackingNetwork backingNetwork = new VlanBackingNetwork();
        backingNetwork.setNetworkId(vlan.toString());
        backingNetwork.setVlan(vlan);
        l2.setBackingNetwork(backingNetwork);
        return l2;
    }

    public static String getSDWANVlanName(String networkId, String name) {
        // format is <vlan-id>-<vlan-name>
        return String.format("%s-%s", networkId, name);
    }

    /**
     * Generate unique SDWANLayer2Network GUID using [manager]-edgeEntityId-vlan-vlanID
     *
     * @param managerId
     * @param edgeEntityId
     * @param vlan
     * @return
     */
    public static String getSDWANLayer2NetworkGuid(String managerId, String edgeEntityId, Vlan vlan) {
        // The manager id and edge id together form the domain, so the same VLAN on different edges
        // gets different guids.
        String domainId = String.format("[%s]-%s", managerId, edgeEntityId);
        return Layer2Utils.getLayer2NetworkGuid(domainId, ILayer2Network.BackingNetworkType.VLAN, vlan.toString());
    }

}
