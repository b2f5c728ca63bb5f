/*
 * Maps an NSX edge gateway vendor object onto an EdgeDevice, along with a router device and a
 * "default" logical router for that edge. map first fills the device fields. It then builds router
 * interfaces from the vNICs and hands them to the helper for features, interfaces and routes. Next
 * come HA servers, NAT, load balancer and IPsec services. After that it stores the router and the
 * router device, and finally processes natted IPs and the edge-to-router mapping. Every step
 * appends its messages to the same caller-owned list passed to the constructor. The helper
 * services are built once per mapper and share the session.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.GatewayServicesEdgeEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge.Appliances;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge.Appliances.Appliance;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge.Vnics;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge.Vnics.Vnic;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge.Vnics.Vnic.AddressGroups;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge.Vnics.Vnic.AddressGroups.AddressGroup;
import com.pelvanix.model.vmware.nsx.v4_0.SecondaryAddresses;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayServicesEdgeEntityMapper extends AbstractModelObjectMapper<GatewayServicesEdgeEntity> {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Interface device ids are this base plus the vNIC index; for example, index 3 gives "4003".
     */
    final int DEVICE_ID_BEGIN = 4000;
    private static final String TRUNK = "trunk";
    private final RouterMapperUtil util;

    private final NatFunctionService natFunctionService;
    /**
     * This list belongs to the caller and is filled in place; the mapper never clears it.
     */
    private final List<SelfDescribingMessageDO> sdms;
    private static final String NSX_EDGE = "NSX_Edge";
    private final NattedIpEntityService nattedIpEntityService;
    private final EdgeIpsecVpnService ipsecVpnService;
    private final LBFunctionMapper lbFunctionMapper;
    private final IEntityAssociationService iIdEntityAssociateService;

    private final EdgeSubInterfaceHandler subInterfaceHandler;

    public GatewayServicesEdgeEntityMapper(GatewayServicesEdgeEntity coreObj,
                                           ISession session,
                                           int customerId,
                                           ListeningExecutorService executor,
                                           IPolicyManager policyManager,
                                           Layer3DomainHelper l3DomainHelper,
                                           List<SelfDescribingMessageDO> sdms) {

        super(coreObj, session, customerId, executor);
        ((EdgeDevice) coreObj.getDataObject()).setVendorId(((com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity) coreObj.getVendorObject()).getEntityId());
        this.util = new RouterMapperUtil(customerId, session);
        this.sdms = sdms;
        // NAT can be disabled per tenant through policy. A missing value turns into the string
        // "null", which parses as false, so NAT stays on.
        final String JOB_CONFIGURATION = "samzaJobConfiguration";
        final String DISABLE_NAT = "disableNat";
        final Object value = policyManager.getValue(policyManager.getTenantPolicy(customerId), JOB_CONFIGURATION, DISABLE_NAT);
        final boolean disableNat = Boolean.parseBoolean(String.valueOf(value));
        this.natFunctionService = new NatFunctionService(session, l3DomainHelper,disableNat, ObjectType.EDGE_NAT_RULE);
        this.nattedIpEntityService = new NattedIpEntityService(session, l3DomainHelper);
        this.iIdEntityAssociateService = new EntityAssociationService(session);
        this.ipsecVpnService = new EdgeIpsecVpnService(session);
        this.subInterfaceHandler = new EdgeSubInterfaceHandler(customerId, session);
        this.lbFunctionMapper = new LBFunctionMapper(session, l3DomainHelper);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity vendorObj = (com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity) coreObj.getVendorObject();
        String name = vendorObj.getEntity().getName();
        // A missing success flag counts as success, so only an explicit false suppresses the
        // summary-derived fields below.
        final boolean edgeSummaryValid = (vendorObj.getEntity().isEdgeSummaryApiSuccess() == null) ? true :
                vendorObj.getEntity().isEdgeSummaryApiSuccess();

        EdgeDevice dataObj = (EdgeDevice) coreObj.getDataObject();
        dataObj.setVendorType(VendorType.vmware);
        dataObj.setModel(NSX_EDGE);
        dataObj.setStatus(vendorObj.getEntity().getStatus());
        dataObj.setName(name);
        dataObj.setAssetIdentifier(name);
        dataObj.setIpsecVpn(null);

        // When the summary call failed, edge state and version are left unset, and any earlier
        // values are kept. The version is also skipped when null.
        if (edgeSummaryValid) {
            dataObj.setEdgeState(vendorObj.getEntity().getEdgeStatus());
            if (vendorObj.getEntity().getEdgeVmVersion() != null) {
                dataObj.setVersion(vendorObj.getEntity().getEdgeVmVersion());
            }
        }
        // A null split-brain flag is recorded as false.
        dataObj.setEdgeSplitBrain((vendorObj.getEntity().isSplitBrain() == null) ? false : vendorObj.getEntity().isSplitBrain());

        try {
            Reference edgeDevice = sessionUtils.createRef(customerId, coreObj.getObjectGuid(), ObjectType.EDGE_DEVICE);
            // The helpers below are keyed on the hostname extracted from the manager id.
            // mapNetworkInterfaces, however, receives the raw manager id.
            String managerId = CommonUtils.extractHostname(vendorObj.getManagerId());

            RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId, managerId, name, vendorObj.getEntityId(), ObjectType.EDGE_ROUTER_DEVICE);
            // The interface set is emptied first, so that after mapping it holds only this pass's
            // NICs.
            routerDevice.setRouterInterfaces(Sets.newHashSet());
            routerDevice.addAssociatedDevice(edgeDevice);
            Reference routerDeviceRef = Reference.createCanonicalRef(routerDevice);

            LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, vendorObj.getEntityId(), "default");
            router.setRouterDevice(routerDeviceRef);
            router.setObjectSubTypesEnum(new ObjectType[] {ObjectType.VMW_EDGE_ROUTER});
            router.setName(name);
            Reference routerRef = Reference.createCanonicalRef(router);
            routerDevice.addLogicalRouter(routerRef);

            // The map is keyed by vNIC index and is later handed to the NAT and load balancer
            // services. The list copy is what the feature, interface and route helpers receive.
            Map<Integer, RouterInterface> indexToRouterInterfaces = mapNetworkInterfaces(vendorObj.getManagerId(), routerRef, routerDeviceRef, router.getObjectGuid(), name);
            List<RouterInterface> nics = Lists.newArrayList(indexToRouterInterfaces.values());

            Features features = vendorObj.getEntity().getFeatures();

            util.mapFeatures(vendorObj.getEntityId(), dataObj, edgeDevice, managerId, routerDevice, nics, features);
            util.updateRouterInterfaces(router, nics, customerId, sdms);

            updateManagerRef(router, managerId, customerId, ObjectType.NSX_MANAGER);
            updateManagerRef(routerDevice, managerId, customerId, ObjectType.NSX_MANAGER);

            util.addEdgeDeviceAndRouterRefInNSXManager(customerId, managerId, edgeDevice, false, null);

            dataObj.setRouterDevice(routerDeviceRef);

            // Route mapping may produce no message; one is added only when present.
            Optional<SelfDescribingMessageDO> outSdm = util.mapRoutes(nics,router,true, edgeDevice);

            if(outSdm.isPresent())
            {
                sdms.add(outSdm.get());
            }

            Appliances appliances = vendorObj.getEntity().getAppliances();
            // -1 means no active HA index is known: either the summary failed or the index was
            // absent.
            int activeVseIndex = (edgeSummaryValid && vendorObj.getEntity().getActiveVseHaIndex() != null)
                                ? CommonUtils.toInt(vendorObj.getEntity().getActiveVseHaIndex())
                                : -1;
            // Appliances that are null or have no VM id are dropped. Two appliances sharing an HA
            // index make toMap throw, which aborts the whole mapping through the catch below.
            Map<Integer, String> haIndexToVMs =
                    (appliances == null || appliances.getAppliance() == null) ? Maps.<Integer, String>newHashMap() :
                    appliances.getAppliance()
                            .stream()
                            .filter(Objects::nonNull)
                            .filter(appliance -> NullOrEmpty.isFalse(appliance.getVmId()))
                            .collect(Collectors.toMap(Appliance::getHighAvailabilityIndex, Appliance::getVmId));
            util.mapServers(customerId, haIndexToVMs, vendorObj, routerRef, activeVseIndex, edgeDevice, dataObj, sdms);

            // Each service returns its own messages, and all of them are appended to the shared
            // list.
            sdms.addAll(natFunctionService.process(customerId, router, indexToRouterInterfaces, features));
            sdms.addAll(lbFunctionMapper.process(customerId, router, indexToRouterInterfaces, features, managerId, edgeDevice));
            sdms.addAll(ipsecVpnService.process(customerId, managerId, dataObj.getVendorId(), router, features));

            // The router is stored before interface references are attached to the router device.
            // The device is then stored with the full interface set.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, DebugContext.create(this.getClass().getSimpleName()));
            for (RouterInterface ri : nics) {
                routerDevice.addRouterInterface(Reference.createCanonicalRef(ri));
            }
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, DebugContext.create(this.getClass().getSimpleName()));

            // Natted IP processing runs after the router has been stored and is keyed on its model
            // key.
            sdms.addAll(nattedIpEntityService.process(customerId, router.getModelKey()));

            final Reference managerRef = getManagerReference(managerId, customerId, ObjectType.NSX_MANAGER);
            util.updateEdgeToRouterIdMapping(routerDevice, edgeDevice, dataObj, managerId, managerRef, iIdEntityAssociateService);

        } catch (Exception ex) {
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones.
            // Any failure therefore ends the mapping after logging the edge id.
            logger.error("Failed to map edge data.." + vendorObj.getEntityId(), ex);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Builds one RouterInterface per vNIC and keys it by the vNIC's index. Trunk vNICs also
     * contribute sub-interfaces to the same map.
     */
    private Map<Integer, RouterInterface> mapNetworkInterfaces(String managerId, Reference routerReference, Reference routerDeviceRef, String routerGuid, String routerName) {
        Map<Integer, RouterInterface> indexToRouterInterfaces = Maps.newHashMap();
        GatewayServicesEdge edge = ((com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity) coreObj.getVendorObject()).getEntity();
        Vnics vnics = edge.getVnics();
        if (vnics != null && vnics.getVnic() != null) {
            for (Vnic vnic : vnics.getVnic()) {
                try {
                    // A trunk vNIC gets its sub-interfaces added first, and then the trunk itself
                    // is still mapped below as an ordinary interface.
                    if(TRUNK.equalsIgnoreCase(vnic.getType())) {
                        subInterfaceHandler.mapSubInterfaces(managerId, routerReference, routerDeviceRef,
                                routerGuid, indexToRouterInterfaces, vnic, routerName);
                    }
                    String label = vnic.getLabel();
                    String name = vnic.getName();

                    logger.debug("Edge Router {} Adding NIC {}", routerGuid, label);
                    // The interface guid is derived from the router guid and the vNIC label, so
                    // two vNICs with the same label share a guid.
                    String guid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(routerGuid, label);

                    boolean isConnected = CommonUtils.toBoolean(vnic.isIsConnected());

                    RouterInterface routerInterface = util.createRouterInterfaceForEdge(
                            guid, Integer.toString(DEVICE_ID_BEGIN + vnic.getIndex()),
                            ProgramFunctions.getServerNetworkInterfaceName(routerName, name),
                            name, vnic.getType(), vnic.getIndex(),
                            routerReference, routerDeviceRef,
                            false, vnic.getMtu(), isConnected);

                    util.setAdministrativeAndOperationalStatusInEdgeRI(routerInterface, vnic);
                    AddressGroups addressGroups = vnic.getAddressGroups();
                    // Only IPv4 addresses are kept; IPv6 primary or secondary addresses are
                    // silently left out.
                    Set<IpAddress> ipV4Addresses = Sets.newHashSet();
                    if (addressGroups != null && addressGroups.getAddressGroup() != null) {
                        for (AddressGroup ag : vnic.getAddressGroups().getAddressGroup()) {
                            if (ag == null) {
                                continue;
                            }
                            // The group's prefix length applies to its primary and all its
                            // secondary addresses. For example, prefix 24 gives each address a
                            // /24.
                            int subnetPrefixLength = CommonUtils.toInt(ag.getSubnetPrefixLength());
                            String primaryIp = ag.getPrimaryAddress();
                            if (NullOrEmpty.isFalse(primaryIp) && IpAddressUtils.isIPv4Address(primaryIp)) {
                                ipV4Addresses.add(IpAddress.create(primaryIp, subnetPrefixLength, IPAddressType.ENDPOINT));
                            }

                            SecondaryAddresses secondaryIps = ag.getSecondaryAddresses();
                            if (secondaryIps != null && NullOrEmpty.isFalse(secondaryIps.getIpAddress())) {
                                for (String secondaryIp : secondaryIps.getIpAddress()) {
                                    if (NullOrEmpty.isFalse(secondaryIp) && IpAddressUtils.isIPv4Address(secondaryIp)) {
                                        ipV4Addresses.add(IpAddress.create(secondaryIp, subnetPrefixLength, IPAddressType.ENDPOINT));
                                    }
                                }
                            }
                        }
                    }

                    routerInterface.setIpAddresses(ipV4Addresses);
                    // A later vNIC with the same index replaces the earlier entry.
                    indexToRouterInterfaces.put(vnic.getIndex(), routerInterface);
                } catch (Exception ex) {
                    // A failing vNIC is logged and skipped, so it is absent from the result. Any
                    // sub-interfaces already added for it remain.
                    logger.error("Failed mapping of network interface " + vnic.getName() + " due to exception", ex);
                }
            }
        }
        return indexToRouterInterfaces;
    }
}
