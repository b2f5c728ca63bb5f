package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Checks on what kind of object a model key or entity stands for, read from the object type of
 * its model key and from its sub-types, and small helpers on names and MAC addresses.
 */
public final class ModelUtils {

    /** Orders model keys by customer, object type and object id. */
    public static final Comparator<ModelKey> modelKeyComparator = Comparator.comparingInt(ModelKey::getCustomerId)
            .thenComparingInt(ModelKey::getObjectType).thenComparingLong(ModelKey::getObjectId);

    private static final Set<ObjectType> VIRTUAL_MACHINES = EnumSet.of(ObjectType.VM, ObjectType.AZURE_VIRTUAL_MACHINE,
            ObjectType.CLOUD_VIRTUAL_MACHINE, ObjectType.GENERIC_VM, ObjectType.KVM_VM);
    private static final Set<ObjectType> ROUTER_INTERFACES = EnumSet.of(ObjectType.ROUTER_INTERFACE,
            ObjectType.DISTRIBUTED_ROUTER_INTERFACE, ObjectType.PHYSICAL_ROUTER_INTERFACE,
            ObjectType.PAN_ROUTER_INTERFACE, ObjectType.VMW_DISTRIBUTED_ROUTER_INTERFACE,
            ObjectType.VMW_EDGE_ROUTER_INTERFACE, ObjectType.VIRTUAL_ROUTER_PORT);
    private static final Set<ObjectType> EDGE_ROUTER_INTERFACES = EnumSet.of(ObjectType.VMW_EDGE_ROUTER_INTERFACE);
    private static final Set<ObjectType> DISTRIBUTED_ROUTER_INTERFACES = EnumSet.of(
            ObjectType.DISTRIBUTED_ROUTER_INTERFACE, ObjectType.VMW_DISTRIBUTED_ROUTER_INTERFACE);
    private static final Set<ObjectType> ROUTERS = EnumSet.of(ObjectType.LOGICAL_ROUTER, ObjectType.ACI_ROUTER,
            ObjectType.CHECKPOINT_ROUTER, ObjectType.DISTRIBUTED_ROUTER, ObjectType.FORTINET_ROUTER,
            ObjectType.PAN_ROUTER, ObjectType.PHYSICAL_ROUTER, ObjectType.NSXT_DISTRIBUTED_ROUTER,
            ObjectType.NSXT_SERVICE_ROUTER, ObjectType.NSXT_TIER0_ROUTER, ObjectType.NSXT_TIER1_ROUTER,
            ObjectType.VMW_DISTRIBUTED_ROUTER, ObjectType.VMW_EDGE_ROUTER, ObjectType.VIRTUAL_HOST_ROUTER,
            ObjectType.VELOCLOUD_LOGICAL_ROUTER, ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER);
    private static final Set<ObjectType> SWITCH_PORTS = EnumSet.of(ObjectType.SWITCH_PORT,
            ObjectType.BUNDLED_SWITCH_PORT, ObjectType.STANDARD_SWITCH_PORT, ObjectType.EPHEMERAL_SWITCH_PORT,
            ObjectType.VIRTUAL_SWITCH_PORT);
    private static final Set<ObjectType> LB_VIRTUAL_SERVERS = EnumSet.of(ObjectType.VIRTUAL_SERVER,
            ObjectType.NSXT_VIRTUAL_SERVER, ObjectType.NSX_ALB_VIRTUAL_SERVICE);
    private static final Set<ObjectType> VPN_TUNNELS = EnumSet.of(ObjectType.IPSEC_VPN_TUNNEL,
            ObjectType.VELOCLOUD_TUNNEL);
    private static final Set<ObjectType> STRETCHED_ADMIN_DOMAINS = EnumSet.of(
            ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN, ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN);

    private static final Pattern MAC = Pattern.compile(
            "^([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}$|^([0-9a-fA-F]{4}\\.){2}[0-9a-fA-F]{4}$|^[0-9a-fA-F]{12}$");

    /**
     * Data source object type and entity type by the data source name that starts a data provider
     * id ("NSXT_m1" is the NSX-T data source of manager m1).
     */
    private static final Map<String, Pair<ObjectType, String>> DATA_SOURCE_TYPES = new LinkedHashMap<>();

    static {
        DATA_SOURCE_TYPES.put("AZURE", Pair.of(ObjectType.AZURE_DATA_SOURCE, "AzureDataSource"));
        DATA_SOURCE_TYPES.put("GENERICSWITCH", Pair.of(ObjectType.CISCO_SWITCH_DATA_SOURCE, "CiscoSwitchDataSource"));
        DATA_SOURCE_TYPES.put("NSX", Pair.of(ObjectType.NSXV_DATA_SOURCE, "NSXVManagerDataSource"));
        DATA_SOURCE_TYPES.put("NSXT", Pair.of(ObjectType.NSXT_DATA_SOURCE, "NSXTManagerDataSource"));
        DATA_SOURCE_TYPES.put("POLICYMANAGER", Pair.of(ObjectType.POLICY_MGR_DATA_SOURCE, "PolicyManagerDataSource"));
        DATA_SOURCE_TYPES.put("VCENTER", Pair.of(ObjectType.VCENTER_DATA_SOURCE, "VCenterDataSource"));
        DATA_SOURCE_TYPES.put("CISCOACI", Pair.of(ObjectType.CISCO_ACI_DATA_SOURCE, "CiscoACIDataSource"));
        DATA_SOURCE_TYPES.put("KUBERNETES", Pair.of(ObjectType.KUBERNETES_DATA_SOURCE, "KubernetesDataSource"));
        DATA_SOURCE_TYPES.put("PKS", Pair.of(ObjectType.PKS_DATA_SOURCE, "PKSDataSource"));
        DATA_SOURCE_TYPES.put("AWS", Pair.of(ObjectType.AWS_DATA_SOURCE, "AWSDataSource"));
        DATA_SOURCE_TYPES.put("FLOW", Pair.of(ObjectType.FLOW_DATA_SOURCE, "FlowDataSource"));
    }

    /**
     * @return the entity type and object type of every known data source, by the data source name
     */
    public static Map<String, Pair<ObjectType, String>> getDataSourceTypes() {
        return java.util.Collections.unmodifiableMap(DATA_SOURCE_TYPES);
    }

    private ModelUtils() {
    }

    private static boolean isType(ModelKey modelKey, ObjectType type) {
        return modelKey != null && modelKey.getObjectType() == type.getNumber();
    }

    private static boolean isType(ModelKey modelKey, Set<ObjectType> types) {
        if (modelKey == null) {
            return false;
        }
        ObjectType type = ObjectType.forNumber(modelKey.getObjectType());
        return type != null && types.contains(type);
    }

    private static boolean hasSubType(IEntity entity, Set<ObjectType> types) {
        for (ObjectType subType : entity.getSubTypesEnum()) {
            if (types.contains(subType)) {
                return true;
            }
        }
        return false;
    }

    /** Object type number of the multi-path node of layer 3 graphs (a node standing for several routes). */
    public static final int MULTI_PATH_NODE_TYPE = ObjectType.MULTI_PATH_NODE_VALUE;

    /**
     * @return true for the multi-path node of a layer 3 graph, which stands for equal-cost routes
     */
    public static boolean isMultiPathNode(ModelKey modelKey) {
        return modelKey != null && modelKey.getObjectType() == MULTI_PATH_NODE_TYPE;
    }

    /**
     * @return the model key of the virtual machine a vNIC or AWS interface belongs to, or null for
     *         an interface that belongs to no virtual machine
     */
    public static ModelKey getVmForInterface(NumberedNetworkInterface nic) {
        // Through Object: the nic classes of the vendor models are checked by their runtime type.
        Object entity = nic;
        Reference vm = null;
        if (entity instanceof Vnic) {
            vm = ((Vnic) entity).getVirtualMachine();
        } else if (entity instanceof AwsInterface) {
            vm = ((AwsInterface) entity).getVirtualMachine();
        }
        return vm == null ? null : vm.getModelKey();
    }

    /**
     * Removes, in place, every step that equals the step before it, so that joined path segments
     * pass their shared node once.
     */
    public static void removeConsecutiveDuplicates(List<PathComponent> pathNodes) {
        for (int i = pathNodes.size() - 1; i > 0; i--) {
            if (java.util.Objects.equals(pathNodes.get(i), pathNodes.get(i - 1))) {
                pathNodes.remove(i);
            }
        }
    }

    /**
     * @return the model key of the endpoint IP entity that stands for an IP address in a path: of
     *         type ENDPOINT_IP_ENTITY, its object id the IPv4 address as a number (the hash of the
     *         address for IPv6)
     */
    public static ModelKey createEndpointIpEntityMk(int customerId, String ip) {
        String address = ip.trim().split("/")[0];
        long objectId = IpAddressUtils.isIPv4Address(address) ? IpAddressUtils.ipToLong(address)
                : Integer.toUnsignedLong(address.toLowerCase(Locale.ROOT).hashCode());
        return ModelKey.create(customerId, ObjectType.ENDPOINT_IP_ENTITY, objectId);
    }

    public static boolean isVirtualMachine(ModelKey modelKey) {
        return isType(modelKey, VIRTUAL_MACHINES);
    }

    public static boolean isVnic(ModelKey modelKey) {
        return isType(modelKey, ObjectType.VNIC);
    }

    public static boolean isVnic(IEntity entity) {
        return isVnic(entity.getModelKey());
    }

    public static boolean isVnic(NumberedNetworkInterface nic) {
        return isVnic(nic.getModelKey());
    }

    public static boolean isVSNic(ModelKey modelKey) {
        return isType(modelKey, ObjectType.VS_NIC);
    }

    public static boolean isVSNic(NumberedNetworkInterface nic) {
        return isVSNic(nic.getModelKey());
    }

    /**
     * @return true for a host's physical NIC
     */
    public static boolean isPnic(SwitchPort port) {
        return isType(port.getModelKey(), ObjectType.PNIC);
    }

    public static boolean isRouterInterface(ModelKey modelKey) {
        return isType(modelKey, ROUTER_INTERFACES);
    }

    public static boolean isRouterNic(NumberedNetworkInterface nic) {
        return isRouterInterface(nic.getModelKey());
    }

    /**
     * @return true for an interface of an edge router: a router interface whose model key or
     *         sub-types say so
     */
    public static boolean isEdgeRouterNic(IEntity entity) {
        return isType(entity.getModelKey(), EDGE_ROUTER_INTERFACES)
                || (isRouterInterface(entity.getModelKey()) && hasSubType(entity, EDGE_ROUTER_INTERFACES));
    }

    public static boolean isEdgeRouterNic(NumberedNetworkInterface nic) {
        return isEdgeRouterNic((IEntity) nic);
    }

    public static boolean isDistributedRouterNic(IEntity entity) {
        return isType(entity.getModelKey(), DISTRIBUTED_ROUTER_INTERFACES)
                || (isRouterInterface(entity.getModelKey()) && hasSubType(entity, DISTRIBUTED_ROUTER_INTERFACES));
    }

    public static boolean isDistributedRouterNic(NumberedNetworkInterface nic) {
        return isDistributedRouterNic((IEntity) nic);
    }

    public static boolean isDistributedRouterNic(RouterInterface routerInterface) {
        return isDistributedRouterNic((IEntity) routerInterface);
    }

    public static boolean isPhysicalRouterNic(NumberedNetworkInterface nic) {
        return isType(nic.getModelKey(), ObjectType.PHYSICAL_ROUTER_INTERFACE)
                || (isRouterNic(nic) && hasSubType(nic, EnumSet.of(ObjectType.PHYSICAL_ROUTER_INTERFACE)));
    }

    /**
     * @return true for an interface of a virtual (edge or distributed) router
     */
    public static boolean isVirtualRouterNic(IEntity entity) {
        return isEdgeRouterNic(entity) || isDistributedRouterNic(entity)
                || isType(entity.getModelKey(), ObjectType.VIRTUAL_ROUTER_PORT);
    }

    public static boolean isVirtualRouterNic(NumberedNetworkInterface nic) {
        return isVirtualRouterNic((IEntity) nic);
    }

    /**
     * @return true for a router interface of an NSX-T router: one of its sub-types is an NSX-T
     *         type
     */
    public static boolean isNSXTRouterNic(IEntity entity) {
        if (!isRouterInterface(entity.getModelKey())) {
            return false;
        }
        for (ObjectType subType : entity.getSubTypesEnum()) {
            if (subType.name().startsWith("NSXT_")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNSXTRouterNic(NumberedNetworkInterface nic) {
        return isNSXTRouterNic((IEntity) nic);
    }

    public static boolean isNSXTRouterNic(RouterInterface routerInterface) {
        return isNSXTRouterNic((IEntity) routerInterface);
    }

    private static ModelKey layer2Of(NumberedNetworkInterface nic) {
        Reference layer2 = nic.getLayer2Network();
        return layer2 == null ? null : layer2.getModelKey();
    }

    /**
     * @return true for a NIC on a segment of the policy manager
     */
    public static boolean isConnectedToPolicySegment(NumberedNetworkInterface nic) {
        return isPolicySegment(layer2Of(nic));
    }

    /**
     * @return true for a NIC on an AWS subnet
     */
    public static boolean isConnectedToAWSSubnet(NumberedNetworkInterface nic) {
        return isType(layer2Of(nic), ObjectType.AWS_SUBNET);
    }

    /**
     * @return true for a NIC of an AWS instance, i.e. one on an AWS subnet
     */
    public static boolean isAWSInterface(NumberedNetworkInterface nic) {
        return isConnectedToAWSSubnet(nic);
    }

    /**
     * @return true for the key of an AWS instance's network interface
     */
    public static boolean isAWSInterface(ModelKey modelKey) {
        return isType(modelKey, ObjectType.AWS_INTERFACE);
    }

    /**
     * @return true for a NIC on an NSX-T network: an NSX-T logical switch or a policy segment
     */
    public static boolean isManagedByNSXT(NumberedNetworkInterface nic) {
        ModelKey layer2 = layer2Of(nic);
        return isType(layer2, ObjectType.NSXT_L2_NETWORK) || isPolicySegment(layer2);
    }

    public static boolean isPolicySegment(ModelKey modelKey) {
        return isType(modelKey, ObjectType.POLICYMANAGER_SEGMENT);
    }

    public static boolean isRouter(ModelKey modelKey) {
        return isType(modelKey, ROUTERS);
    }

    public static boolean isEdgeRouter(LogicalRouter router) {
        return router.isEdgeRouter();
    }

    public static boolean isDistributedRouter(LogicalRouter router) {
        return router.isDistributedRouter();
    }

    public static boolean isEdgeDevice(ModelKey modelKey) {
        return isType(modelKey, ObjectType.EDGE_DEVICE);
    }

    public static boolean isSwitchPort(ModelKey modelKey) {
        return isType(modelKey, SWITCH_PORTS);
    }

    public static boolean isLBVirtualServer(ModelKey modelKey) {
        return isType(modelKey, LB_VIRTUAL_SERVERS);
    }

    public static boolean isVPNTunnel(ModelKey modelKey) {
        return isType(modelKey, VPN_TUNNELS);
    }

    public static boolean isUnknownIp(ModelKey modelKey) {
        return isType(modelKey, ObjectType.UNKNOWN_IP_ADDRESS);
    }

    public static boolean isAwsDxTunnel(ModelKey modelKey) {
        return isType(modelKey, ObjectType.AWS_DX_TUNNEL);
    }

    public static boolean isVmcAwsDxConnection(ModelKey modelKey) {
        return isType(modelKey, ObjectType.VMC_AWS_DX_CONNECTION);
    }

    public static boolean isAWSVPC(ModelKey modelKey) {
        return isType(modelKey, ObjectType.AWS_VPC);
    }

    public static boolean isVMWareTransitGateway(ModelKey modelKey) {
        return isType(modelKey, ObjectType.VMWARE_TRANSIT_GATEWAY);
    }

    /**
     * @return true for the routers whose layer-3 graph a cloud helper builds: VMC network and
     *         provider routers and AWS VRFs
     */
    public static boolean isCloudLRType(ILogicalRouter router) {
        return router != null && (router.isVMCNetwork() || router.isVMCProvider() || router.isAWSVRF());
    }

    /**
     * @return true when an NSX policy manager is among the managers associated with the vCenter
     */
    public static boolean isNsxtWithPolicyVC(VCManager vcManager) {
        if (vcManager == null || vcManager.getAssociatedManagers() == null) {
            return false;
        }
        for (Reference ref : vcManager.getAssociatedManagers()) {
            if (ref != null && isType(ref.getModelKey(), ObjectType.NSX_POLICY_MANAGER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAWSTGWAttachment(ModelKey modelKey) {
        return isType(modelKey, ObjectType.AWS_TGW_ATTACHMENT);
    }

    public static boolean isVMCTGWSDDCAttachment(ModelKey modelKey) {
        return isType(modelKey, ObjectType.VMC_TGW_SDDC_ATTACHMENT);
    }

    /**
     * @return true for an attachment to a transit gateway, of an AWS VPC or of a VMC SDDC
     */
    public static boolean isTGWAttachment(ModelKey modelKey) {
        return isAWSTGWAttachment(modelKey) || isVMCTGWSDDCAttachment(modelKey);
    }

    public static boolean isHcxL2ExtensionAdminDomain(ModelKey modelKey) {
        return isType(modelKey, ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN);
    }

    /**
     * @return true for an admin domain that stretches a network across sites (HCX L2 extension,
     *         NSX-T federation)
     */
    public static boolean isStretchedAdminDomain(ModelKey modelKey) {
        return isType(modelKey, STRETCHED_ADMIN_DOMAINS);
    }

    public static boolean isCiscoL3SwitchDevice(ModelKey modelKey) {
        return isType(modelKey, ObjectType.CISCO_L3SWITCH_DEVICE);
    }

    /**
     * @return the guid of the inventory object of a kind under a manager, e.g.
     *         "Inventory:VM:vc-1"
     */
    public static String getInventoryGuid(String inventoryType, String managerId) {
        return "Inventory:" + inventoryType + ":" + managerId;
    }

    public static String getInventoryGuid(ObjectType inventoryType, String managerId) {
        return getInventoryGuid(inventoryType.name(), managerId);
    }

    /**
     * @return the model key strings of the references, for logging
     */
    public static List<String> getKeys(Collection<Reference> references) {
        List<String> keys = new ArrayList<>();
        for (Reference reference : references) {
            keys.add(String.valueOf(reference.getModelKey()));
        }
        return keys;
    }

    /**
     * @return the keys a host name is matched by: the name in lower case and, for a dotted name,
     *         its first label; empty for a blank name
     */
    public static LinkedHashSet<String> getHostnameKeys(String hostname) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (hostname == null || hostname.trim().isEmpty()) {
            return keys;
        }
        String name = hostname.trim().toLowerCase(Locale.ROOT);
        keys.add(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !IpAddressUtils.isIPv4Address(name)) {
            keys.add(name.substring(0, dot));
        }
        return keys;
    }

    /**
     * @return true for a MAC address written as "aa:bb:cc:dd:ee:ff", "aa-bb-cc-dd-ee-ff",
     *         "aabb.ccdd.eeff" or "aabbccddeeff"
     */
    public static boolean isMacAddress(String address) {
        return address != null && MAC.matcher(address.trim()).matches();
    }

    /**
     * @return the forms a MAC address is written in by the vendors, in lower case: with colons,
     *         with dashes, in dotted groups of four and bare; a string that is no MAC address is
     *         returned alone
     */
    public static List<String> getAlternateForms(String address) {
        List<String> forms = new ArrayList<>();
        if (!isMacAddress(address)) {
            if (address != null) {
                forms.add(address);
            }
            return forms;
        }
        String hex = address.trim().replaceAll("[:.\\-]", "").toLowerCase(Locale.ROOT);
        StringBuilder colon = new StringBuilder();
        StringBuilder dash = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                colon.append(':');
                dash.append('-');
            }
            colon.append(hex, i, i + 2);
            dash.append(hex, i, i + 2);
        }
        forms.add(colon.toString());
        forms.add(dash.toString());
        forms.add(hex.substring(0, 4) + "." + hex.substring(4, 8) + "." + hex.substring(8));
        forms.add(hex);
        return forms;
    }

    /**
     * @param dpId a data provider id: the data source name, an underscore and the manager id
     * @return the object type and entity type of the data source the id names, or null when the
     *         id names no known data source
     */
    public static Pair<ObjectType, String> getObjectTypeEntityTypePair(String dpId) {
        if (dpId == null) {
            return null;
        }
        int sep = dpId.indexOf('_');
        String name = (sep < 0 ? dpId : dpId.substring(0, sep)).toUpperCase(Locale.ROOT);
        return DATA_SOURCE_TYPES.get(name);
    }

    /**
     * An inventory change message (as {@link com.pelvanix.storage.session.InventoryUtils} writes
     * them) for the references that are in the old set and not in the new one, compared by model
     * key, stamped with the given time.
     *
     * @return the message, or null when no reference went away
     */
    public static com.pelvanix.model.protobufs.SelfDescribingMessageDO getInventoryChangeSDM(
            Collection<? extends Reference> oldRefs, Collection<? extends Reference> newRefs, String sourceId,
            long timestamp) {
        return com.pelvanix.storage.session.InventoryUtils.getInventoryChangeSDM(oldRefs, newRefs, sourceId, timestamp);
    }

    /**
     * @return the object of a stored property group's text: of the class registered for the object
     *         type and property group when that is a kind of the class asked for, else of that class
     */
    public static <T> T parseObject(String json, Class<T> clazz, int objectType, String propertyName) {
        Class<?> valueClass = clazz;
        try {
            Class<?> registered = com.pelvanix.model.core.system.ModelObjectMapper.getClassForId(objectType, propertyName);
            if (clazz.isAssignableFrom(registered)) {
                valueClass = registered;
            }
        } catch (IllegalArgumentException e) {
            // no class registered for the type: the class asked for
        }
        return clazz.cast(com.pelvanix.storage.utils.ConfigStoreUtils.parseStoredObject(json, valueClass));
    }

    /**
     * @return true for a vnic on an NSX-T logical switch: its policy segment is then kept among
     *         its associated layer 2 networks, not as its layer 2 network
     */
    public static boolean isNsxtWithPolicyVnic(Vnic vnic) {
        return vnic != null && vnic.getLayer2Network() != null
                && isType(vnic.getLayer2Network().getModelKey(), ObjectType.NSXT_L2_NETWORK);
    }

    /**
     * @return the first policy segment among the vnic's associated layer 2 networks, or null
     */
    public static Reference getAssociatedSegmentFromVnic(Vnic vnic) {
        if (vnic == null || vnic.getAssociatedL2Networks() == null) {
            return null;
        }
        for (Reference l2 : vnic.getAssociatedL2Networks()) {
            if (l2 != null && isPolicySegment(l2.getModelKey())) {
                return l2;
            }
        }
        return null;
    }

    /**
     * @return the name a product node (a proxy or a platform node) gets by default: its kind and
     *         its IP address, e.g. "platform-10.0.0.5"
     */
    public static String getDefaultNodeName(boolean isProxy, String ipAddress) {
        return (isProxy ? "proxy-" : "platform-") + ipAddress;
    }
}
