/*
 * Maps NSX edge data into the core routing model and keeps the links between those records up to
 * date. Router devices, logical routers and router interfaces are fetched or created through
 * SessionUtils and filled in here, but most of them are left for the caller to store. Connected
 * routes are built from interface addresses and passed to RouteService. Edge appliance VMs are
 * tied to their edge device, and the vendor routing features (global settings, OSPF, BGP) become a
 * RouterConfig. Change messages are added to lists the caller supplies. mapFeatures must run
 * before updateEdgeToRouterIdMapping, which reads the router id it sets.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.Authentication;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.BgpConfig;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.OspfArea;
import com.pelvanix.model.core.routing.OspfConfig;
import com.pelvanix.model.core.routing.OspfInterface;
import com.pelvanix.model.core.routing.RedistributionRuleAction;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouteProtocolType;
import com.pelvanix.model.core.routing.RouteRedistribution;
import com.pelvanix.model.core.routing.RouteRedistributionRule;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.routing.RoutingProtocolMapping;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.NSXEdgeAppliance;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.v4_0.Bgp;
import com.pelvanix.model.vmware.nsx.v4_0.BgpNeighbours;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.FromType;
import com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdge;
import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Ospf;
import com.pelvanix.model.vmware.nsx.v4_0.OspfInterfaces;
import com.pelvanix.model.vmware.nsx.v4_0.OspfNeighbour;
import com.pelvanix.model.vmware.nsx.v4_0.Redistribution;
import com.pelvanix.model.vmware.nsx.v4_0.Routing;
import com.pelvanix.model.vmware.nsx.v4_0.RoutingGlobalConfig;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.NSXProgramUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every helper shares one session. Methods without a customerId parameter use the customerId
 * field, while those that take one use their argument instead.
 */
public class RouterMapperUtil {

    private final Logger logger = LoggerFactory.getLogger( this.getClass().getName() );

    private final ISession session;
    private final RouteService routeService;
    private final InventoryUtils inventoryUtils;
    private final VmwareUtils vmwareUtils;
    private final SessionUtils sessionUtils;
    private final int customerId;
    /**
     * Compared ignoring case, so any other action text, including null, becomes Deny.
     */
    private static final String PERMIT = "permit";
    /**
     * Status recorded for a BGP neighbour whose reported state is null.
     */
    private static final String BGP_UNKNOWN = "Unknown";

    /**
     * The RouteService gets the shared fixed-size executor named "route-service-exec" from
     * PelvanixExecutors, so route updates from every instance run on that pool.
     */
    public RouterMapperUtil( int customerId, ISession session ) {
        this.routeService = new RouteService(customerId, session, PelvanixExecutors.instance().getFixedSizeExecutor("route-service-exec") );
        this.session = session;
        this.customerId = customerId;
        this.inventoryUtils = new InventoryUtils( session);
        this.sessionUtils = new SessionUtils( session );
        this.vmwareUtils = new VmwareUtils(session);
    }

    /**
     * Builds one "direct" route per addressed interface and asks RouteService for the change
     * message. Absent is returned both when no message is produced and when anything throws, since
     * the exception is only logged. The caller therefore cannot tell a failure from "nothing
     * changed".
     */
    public Optional<SelfDescribingMessageDO> mapRoutes(List<RouterInterface> nics, LogicalRouter router,boolean computeUnchangedRoutes,Reference edgeDevice) {

        // This canonical reference becomes the logical router of every connected route built
        // below.
        Reference routerRef = Reference.createCanonicalRef(router);
        //Error handling
        try {
            //Update routes for connected devices.
            Set<Route> connRoutes = extractConnectedRoutes(nics, routerRef,edgeDevice);
            // The source protocol is fixed to "direct" here. updateRoutes further down passes null
            // instead.
            SelfDescribingMessageDO outSdm = this.routeService.updateRoutes(connRoutes, router, "direct", computeUnchangedRoutes);
            if (outSdm != null) {
                return Optional.of(outSdm);
            }
        }
        catch(Exception ex){
            logger.error("Exception occured while mapping routes for edge" + router.getObjectGuid(), ex);
        }
        return Optional.absent();
    }

    /**
     * Produces at most one route per interface, built from only the first address its iterator
     * returns. Interfaces without addresses are logged and skipped. Each route carries the
     * interface name, the network in CIDR form, the router and the edge device.
     */
    private Set<Route> extractConnectedRoutes(List<RouterInterface> nics, Reference router,Reference edgeDevice) {
        Set<Route> routes = new HashSet<>();
        StringBuilder processedRouterInterfaceLog = new StringBuilder();
        for(RouterInterface nic : nics) {
            // Once any entry has been written, a newline is added before each later interface,
            // including skipped ones, so the info log lists one interface per line.
            if (processedRouterInterfaceLog.length() >0 ){
                processedRouterInterfaceLog.append("\n");
            }

            if( nic.getIpAddresses().size() > 0 ) {
                Route routeEntry = new Route();
                routeEntry.setInterfaceName(nic.getInterfaceName());
                IpAddress address = nic.getIpAddresses().iterator().next();
                // The host address is reduced to its network, so interfaces on the same subnet
                // give the same network string.
                String cidrNetworkAddress = convertToNetworkAddressInCIDR(address);
                routeEntry.setNetwork(cidrNetworkAddress);
                routeEntry.setSourceProtocol("direct");
                routeEntry.setLogicalRouter(router);
                routeEntry.setDevice(edgeDevice);
                routes.add(routeEntry);
                processedRouterInterfaceLog.append(String.format("InterfaceName : %s CIDR address : %s", nic.getInterfaceName(),cidrNetworkAddress));
            }else{
                logger.warn("Skipping nic {} for router {} since there are no IP addresses associated",nic.getInterfaceName(),router.getName());
            }
        }
        logger.info("Router : {} Connected routes : {}",router.getName(),processedRouterInterfaceLog.toString());
        return routes;
    }

    private String convertToNetworkAddressInCIDR(IpAddress address) {
        SubnetUtils utils1 = new SubnetUtils(address.getCidr());
        SubnetUtils utils2 = new SubnetUtils(utils1.getInfo().getNetworkAddress(),utils1.getInfo().getNetmask());
        return utils2.getInfo().getCidrSignature();
    }

    /**
     * For each HA index mapped to a VM id, this loads the VM from the VC that manages the NSX
     * manager and marks it special. It adds the role and edge device references and writes an
     * NSXEdgeAppliance with ACTIVE or PASSIVE state. The VM is registered as a server of the
     * device, and host and pnic reference updates are added to sdms. The device object is changed
     * but not stored here. Nothing happens when no VC is found.
     */
    public void mapServers(int customerId,Map<Integer, String> haIndexToVMIds, NSXEntity vendorObj, Reference role, int activeVseIndex, Reference edgeDeviceRef, EdgeDevice device, List<SelfDescribingMessageDO> sdms){

        VCManager vc = getVCManager(customerId, vendorObj);
        if (vc == null) {
            return;
        }

        for(Map.Entry<Integer,String> haIndexVm : haIndexToVMIds.entrySet()){

            String vmId = haIndexVm.getValue();
            if (vmId == null) {
                logger.error("VMId is null for edge {}", vendorObj.getEntityId());
                // A null VM id skips only this HA entry, and the rest are still processed.
                continue;
            }
            // The VM guid combines the vendor VM id with the VC manager id, so only VMs
            // inventoried under that VC are found.
            String guid = VMwareModelUtils.getObjectGuid(vmId, vc.getManagerId());
            try {
                VirtualMachineData vm = (VirtualMachineData) sessionUtils.get(customerId, guid, ObjectType.VM, BaseCoreEntity.PropertyName._canonical.name()).get();
                // VMs not found in the store are skipped silently.
                if (vm != null) {
                    vm.setSpecial(true);
                    vm.addRole(role);
                    vm.addRole(edgeDeviceRef);
                    Reference vmRef = sessionUtils.createRef(customerId, guid, ObjectType.VM);

                    NSXEdgeAppliance appliance = (NSXEdgeAppliance) sessionUtils.getOrCreateObject(customerId, GuidUtils.getApplianceInfoGuid(vm.getObjectGuid(), ObjectType.NSX_EDGE_APPLIANCE), ObjectType.NSX_EDGE_APPLIANCE, BaseCoreEntity.PropertyName._canonical.name());
                    appliance.setName(vm.getName());
                    appliance.setDevice(vmRef);
                    appliance.setRole(edgeDeviceRef);
                    // The Integer key is unboxed, so values are compared. For example, keys 0 and
                    // 1 with activeVseIndex 0 make VM 0 ACTIVE and the device's active device, and
                    // make VM 1 PASSIVE. If no key matches, the active device is left as it was.
                    if (haIndexVm.getKey() == activeVseIndex) {
                        logger.info("Adding Appliance server {} with activeVseIndex {} as active device in Router {}", vmRef, activeVseIndex, device.getObjectGuid());
                        device.setActiveDevice(vmRef);
                        appliance.setHaState(NSXEdgeAppliance.HAState.ACTIVE);
                    }
                    else {
                        appliance.setHaState(NSXEdgeAppliance.HAState.PASSIVE);
                    }

                    DebugContext debugContext = DebugContext.create(this.getClass().getSimpleName());
                    // The appliance is stored first, and the VM is then stored carrying a
                    // reference built from the appliance's model key.
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), appliance, debugContext);
                    vm.setAppliance(new Reference(appliance.getModelKey()));
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vm, debugContext);

                    logger.debug("Router {} adding Appliance Server {}", device.getObjectGuid(), vmRef.getObjectGuid());
                    device.addServer(vmRef);

                    // Generic ref to add the edge device to the host's managementDevices field
                    ModelKey hostMk = vm.getHost() != null ? vm.getHost().getModelKey() : null;
                    // The host update is only built when the VM has a host and the appliance has a
                    // model key. It is an ADD of the edge device key to the host's
                    // managementDevices field.
                    if (hostMk != null && appliance.getModelKey() != null) {
                        SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(hostMk, Lists.newArrayList(edgeDeviceRef.getModelKey()), customerId, "managementDevices", session, FieldUpdateData.ActionTypeEnum.ADD, "com.pelvanix.model.update.managementHostFieldRef");
                        if (sdm != null) {
                            sdms.add(sdm);
                        }
                        else {
                            logger.error("Couldn't get Generic Ref Sdm to add managementDeviceMks to host - {}" , hostMk);
                        }
                    }

                    // Pnic reference updates go into the same sdms list as the host update.
                    NSXProgramUtils.addGenericRefSdmToAddDeviceRefToPnic(vm,edgeDeviceRef.getModelKey(),customerId,session,sdms);
                }
            } catch (Exception ex) {
                // Any failure aborts the whole loop as an unchecked exception, so later HA entries
                // are not processed. Appliances and VMs already stored stay stored.
                throw Throwables.propagate(ex);
            }
        }

    }

    /**
     * Stores each interface canonically and returns their canonical references in a set. A store
     * failure throws partway through, and interfaces before it remain stored.
     */
    private Set<Reference> storeRouterInterfaces( List<RouterInterface> nics, int customerId ) throws Exception {
        Set<Reference> nicRefs = new HashSet<>();
        for( RouterInterface nic: nics){
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nic, DebugContext.create(this.getClass().getSimpleName()));
            nicRefs.add(Reference.createCanonicalRef(nic));
        }
        return nicRefs;
    }

    /**
     * The guid comes from the manager and device ids, so repeated calls return the same record.
     * The name is overwritten, and the subtypes are replaced by the single given subtype. Nothing
     * is stored here.
     */
    public RouterDevice getOrCreateRouterDevice( int customerId, String managerId, String name, String deviceId, ObjectType subType ) throws Exception {
        String guid = RouterGuidUtils.getRouterDeviceGuid(managerId, deviceId);
        RouterDevice routerDevice = (RouterDevice)sessionUtils.getOrCreateObject(customerId, guid, ObjectType.ROUTER_DEVICE, BaseCoreEntity.PropertyName._canonical.name());
        routerDevice.setModelKey(sessionUtils.createRef(customerId, guid, ObjectType.ROUTER_DEVICE).getModelKey());
        routerDevice.setName( name );
        routerDevice.setObjectSubTypesEnum(new ObjectType[]{ subType });
        return routerDevice;
    }

    /**
     * The guid includes the VRF name, so each VRF of a device is its own logical router. The VRF
     * name is kept as the vendor id. Nothing is stored here.
     */
    public LogicalRouter getOrCreateLogicalRouter(int customerId, String managerId, String deviceId, String vrfName ) throws Exception {
        String guid = RouterGuidUtils.getLogicalRouterGuid(managerId, deviceId, vrfName);
        LogicalRouter router = (LogicalRouter)sessionUtils.getOrCreateObject(customerId, guid, ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._canonical.name());
        router.setVendorId( vrfName );
        router.setModelKey(sessionUtils.createRef(customerId, guid, ObjectType.LOGICAL_ROUTER).getModelKey());
        return router;
    }

    /**
     * Fetches or creates an interface with no fields set. createRouterInterfaceForEdge fills it
     * in.
     */
    public RouterInterface getOrCreateRouterInterface(int customerId, String guid) throws Exception {
        return (RouterInterface)sessionUtils.getOrCreateObject(customerId, guid, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name());
    }

    /**
     * A failing lookup is rethrown unchecked. A missing VC gives null, which makes mapServers do
     * nothing.
     */
    private VCManager getVCManager(int customerId,NSXEntity vendorObj) {
        Optional<VCManager> vcOp;
        try {
            vcOp = vmwareUtils.getVCForNSX( customerId, vendorObj.getManagerId() );
        } catch (Exception e) {
            throw new RuntimeException("Error in getting VC for NSX " + vendorObj.getManagerId(),e);
        }
        if (!vcOp.isPresent()) {
            logger.debug("No VC Manager for NSX Manager {} ", vendorObj.getEntityId());
            return null;
        }
        return vcOp.get();
    }

    public void addToRouter(int customerId, RouterInterface routerInterface, String routerGuid) throws Exception {
        addOrRemoveRIFromRouter(customerId, routerInterface, routerGuid, true);
    }

    public void removeFromRouter(int customerId, RouterInterface routerInterface, String routerGuid) throws Exception {
        addOrRemoveRIFromRouter(customerId, routerInterface, routerGuid, false);
    }

    /**
     * Resolves the router guid to a model key through the config store and loads the canonical
     * router. It then adds or removes the interface reference and stores the router. If the key or
     * the router is missing, only an error is logged and nothing is thrown.
     */
    private void addOrRemoveRIFromRouter(int customerId, RouterInterface routerInterface, String routerGuid, boolean add) throws Exception {
        logger.debug("Adding/Removing router interface {} to router {} :: add {}", routerInterface.getObjectGuid(), routerGuid, add);
        ModelKey routerMK = new EntityUtils().getModelKeyFromGuid(session.getConfigStore(), customerId, routerGuid, LogicalRouter.ENTITY_TYPE, false);
        if( routerMK !=null ) {
            LogicalRouter router = (LogicalRouter) session.get(routerMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            if( router != null ) {
                // The reference uses the customer id from the router's own model key, not the
                // customerId argument.
                Reference routerInterfaceRef = sessionUtils.createRef(router.getModelKey().getCustomerId(), routerInterface.getObjectGuid(),  ObjectType.ROUTER_INTERFACE);
                if( add ) {
                    router.addRouterInterface(routerInterfaceRef);
                }
                else {
                    router.removeRouterInterface(routerInterfaceRef);
                }

                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router,  DebugContext.create(this.getClass().getSimpleName()));
                return;
            }
        }
        logger.error("Router not present for guid {}", routerGuid);
    }

    /**
     * Only the map values are sent, and the keys are ignored. The source protocol is null here,
     * unlike the "direct" that mapRoutes uses. Unlike mapRoutes, exceptions reach the caller.
     */
    public void updateRoutes( LogicalRouter router, Map<ModelKey, Route> newRoutesMap, List<SelfDescribingMessageDO> sdms, boolean computeUnchangedRoutes )  throws Exception {
        Collection<Route> newRoutes = newRoutesMap.values();
        SelfDescribingMessageDO sdm = this.routeService.updateRoutes(newRoutes, router,null,computeUnchangedRoutes);
        if (sdm != null)
            sdms.add(sdm);
    }

    /**
     * Edge services are mapped only when features exist. The router device always gets a new
     * RouterConfig, which replaces any earlier one. Without routing data, all four flags become
     * Unknown. With routing data, mapRouterConfig sets each flag to Enabled or Disabled, so
     * Unknown always means the routing section was absent.
     */
    void mapFeatures(String entityId, EdgeDevice dataObj, Reference edgeDevice,String managerId, RouterDevice routerDevice, List<RouterInterface> nics,Features features)  {

        if( features != null ) {
            EdgeFeatureMapper edgeFeatureMapper = new EdgeFeatureMapper(session);
            Set<Reference> edgeServices = edgeFeatureMapper.mapEdgeFeatures(features, entityId, edgeDevice,managerId,this.customerId);
            dataObj.setServices(edgeServices);
        }

        RouterConfig routerConfig = new RouterConfig();
        routerDevice.setRouterConfig(routerConfig);

        if( features != null &&  features.getRouting() !=null ){
            logger.info("Mapping routing config for router device {} ",routerDevice.getModelKey());

            Routing routing = features.getRouting();
            // This call can also set an OSPF area mapping on entries of nics. That mapping is only
            // persisted if those interfaces are stored afterwards, for example by
            // updateRouterInterfaces.
            mapRouterConfig(routerConfig,routing,nics,edgeDevice,managerId);

        }else{
            routerConfig.setOspf(FlagState.Unknown);
            routerConfig.setBgp(FlagState.Unknown);
            routerConfig.setEcmp(FlagState.Unknown);
            routerConfig.setLogging(FlagState.Unknown);
            logger.info("features and/or routing info not present for {} type {} ",entityId, dataObj.getEntityType());
        }


    }

    /**
     * The three steps do not depend on each other. Each one handles its own missing section by
     * leaving its flag Disabled.
     */
    private void  mapRouterConfig(RouterConfig routerConfig, Routing routing,List<RouterInterface> nics,Reference edgeDevice,String managerId){

        RoutingGlobalConfig routingGlobalConfig = routing.getRoutingGlobalConfig();
        updateRoutingGlobalConfig(routerConfig,routingGlobalConfig,nics);

        Ospf ospfConfig = routing.getOspf();
        updateOspfConfig(routerConfig,ospfConfig,nics,edgeDevice,managerId);

        Bgp bgpConfig = routing.getBgp();
        updateBgpConfig(routerConfig, bgpConfig);
    }

    /**
     * ECMP and logging both start as Disabled and stay that way when the global config or its
     * logging block is missing. The router id is copied when present. The interface reference is
     * set only when the id is IPv4 and equals an interface's IPv4 address, ignoring case, and the
     * first match wins.
     */
    private void updateRoutingGlobalConfig(RouterConfig routerConfig,RoutingGlobalConfig routingGlobalConfig,List<RouterInterface> nics){

        FlagState ecmpFlag = FlagState.Disabled;
        FlagState loggingFlag =FlagState.Disabled;

        if(routingGlobalConfig!=null){
            boolean isEcmpEnabled =CommonUtils.toBoolean(routingGlobalConfig.isEcmp());

            String routerIpAddress =routingGlobalConfig.getRouterId();
            if(routerIpAddress!=null) {
                routerConfig.setRouterId(routerIpAddress);
                Reference riRef = null;
                if(NullOrEmpty.isFalse(routerIpAddress) && IpAddress.isIpV4(routerIpAddress)){
                    for (RouterInterface ri : CollectionUtils.emptyIfNull(nics)) {
                        IpV4Address iPv4Address = ri.getIPv4Address();
                        if(iPv4Address == null){
                            continue;
                        }
                        if(routerIpAddress.equalsIgnoreCase(iPv4Address.getIpAddress())){
                            riRef = sessionUtils.createRefWithName(customerId,ri.getObjectGuid(),ObjectType.ROUTER_INTERFACE,ri.getName());
                            break;
                        }
                    }
                }
                routerConfig.setRouterIdRef(riRef);
            }
            ecmpFlag=  isEcmpEnabled ? FlagState.Enabled : FlagState.Disabled;

            if(routingGlobalConfig.getLogging()!=null){
                boolean isLogginEnabled =CommonUtils.toBoolean(routingGlobalConfig.getLogging().isEnable());
                loggingFlag = isLogginEnabled ? FlagState.Enabled : FlagState.Disabled;
            }
        }else{
            logger.info("routingGlobalConfig is not present.");
        }

        routerConfig.setEcmp(ecmpFlag);
        routerConfig.setLogging(loggingFlag);

    }

    /**
     * The OSPF flag is always set, but OspfConfig is only attached when the vendor OSPF section
     * exists. Protocol and forwarding addresses become /32 endpoint addresses. Neighbours,
     * interfaces, areas and redistribution are each copied only when their container exists.
     */
    private void updateOspfConfig(RouterConfig routerConfig,Ospf ospfConfig,List<RouterInterface> nics,Reference edgeDevice,String managerId){

        FlagState flagState =FlagState.Disabled;

        if(ospfConfig!=null){


            boolean isOspfEnabled = CommonUtils.toBoolean(ospfConfig.isEnabled());
            flagState=  isOspfEnabled ? FlagState.Enabled : FlagState.Disabled;

            OspfConfig ospfConfigCore = new OspfConfig();
            ospfConfigCore.setDefaultOriginate(CommonUtils.toBoolean(ospfConfig.isDefaultOriginate()));
            ospfConfigCore.setGracefulRestart(CommonUtils.toBoolean(ospfConfig.isGracefulRestart()));

            if(ospfConfig.getRedistribution()!=null){
                ospfConfigCore.setRouteRedistribution(getRouteRedistribution(ospfConfig.getRedistribution()));
            }

            if(NullOrEmpty.isFalse(ospfConfig.getProtocolAddress())){
                ospfConfigCore.setProtocolAddress(IpAddress.create(ospfConfig.getProtocolAddress(),32,IPAddressType.ENDPOINT));
            }
            if(NullOrEmpty.isFalse(ospfConfig.getForwardingAddress())){
                ospfConfigCore.setForwardingAddress(IpAddress.create(ospfConfig.getForwardingAddress(),32,IPAddressType.ENDPOINT));
            }

            Set<Reference> coreOspfNeighbours = null;
            // Neighbours are mapped only when the list is non-empty and the API error flag is
            // explicitly false. A null flag counts as not usable and leaves the neighbour set
            // null, not empty.
            if(ospfConfig.getOspfNeighbours()!=null && NullOrEmpty.isFalse(ospfConfig.getOspfNeighbours().getOspfNeighbour())
                    && ospfConfig.getOspfNeighbours().isApiError()!=null && !ospfConfig.getOspfNeighbours().isApiError()) {
                coreOspfNeighbours = new HashSet<>();
                for (OspfNeighbour vendorNeighbour : ospfConfig.getOspfNeighbours().getOspfNeighbour()) {
                    String objectGuid ="";
                    try {
                        logger.debug("OSPF Neighbour {}", vendorNeighbour);
                        // Each neighbour becomes a reference to an id association object whose
                        // guid comes from the neighbour id, the edge device's object type and the
                        // manager id. A failure on one neighbour is logged and that neighbour is
                        // skipped.
                        objectGuid = IdAssociationEntity.getObjectGuid(vendorNeighbour.getId(), ObjectType.valueOf(edgeDevice.getModelKey().getObjectType()), managerId);
                        logger.debug("ObjectGuid {}", objectGuid);
                        Reference ref = sessionUtils.createRef(customerId, objectGuid, ObjectType.ID_TO_ID_ASSOCIATION);
                        logger.debug("Model Key {}", ref.getModelKey().getKey());
                        coreOspfNeighbours.add(ref);
                    } catch (Exception e) {
                        logger.error(String.format("Error while fetching IdAssociationEntity of guid %s ", objectGuid), e);
                    }
                }
            }

            ospfConfigCore.setOspfNeighbours(coreOspfNeighbours);
            logger.debug("coreOspfNeighbours {}",coreOspfNeighbours);


            OspfInterfaces ospfInterfaces = ospfConfig.getOspfInterfaces();
            if(ospfInterfaces!=null) {
                // Null entries are dropped. Each OSPF interface is linked to the router interface
                // whose ifIndex equals its vnic number, and getVnicReference also writes the area
                // id onto that interface.
                Set<OspfInterface> ospfInterfaceListCore = CollectionUtils.emptyIfNull(ospfInterfaces.getOspfInterface()).stream().filter(oi -> oi != null).map(ospfInterface -> {
                    OspfInterface coreOspfInterface = new OspfInterface();
                    coreOspfInterface.setAreaId(CommonUtils.toInt(ospfInterface.getAreaId()));
                    coreOspfInterface.setCost(CommonUtils.toInt(ospfInterface.getCost()));
                    coreOspfInterface.setDeadInterval(CommonUtils.toInt(ospfInterface.getDeadInterval()));
                    coreOspfInterface.setHelloInterval(CommonUtils.toInt(ospfInterface.getHelloInterval()));
                    coreOspfInterface.setMtuIgnore(CommonUtils.toBoolean(ospfInterface.isMtuIgnore()));
                    coreOspfInterface.setPriority(CommonUtils.toInt(ospfInterface.getPriority()));
                    coreOspfInterface.setVnic(getVnicReference(CommonUtils.toInt(ospfInterface.getVnic()), nics, coreOspfInterface.getAreaId()));
                    return coreOspfInterface;
                }).collect(Collectors.toSet());
                ospfConfigCore.setOspfInterfaces(ospfInterfaceListCore);
            }

            if(ospfConfig.getOspfAreas()!=null) {
                Set<OspfArea> ospfAreaCore = CollectionUtils.emptyIfNull(ospfConfig.getOspfAreas().getOspfArea()).stream().filter(o -> o != null).map(ospfArea -> {
                    OspfArea ospfAreaModel = new OspfArea();
                    // The area id is only copied when present, so a missing id keeps the OspfArea
                    // default.
                    if (ospfArea.getAreaId() != null) {
                        ospfAreaModel.setAreaId(ospfArea.getAreaId());
                    }
                    ospfAreaModel.setType(ospfArea.getType());
                    Ospf.OspfAreas.OspfArea.Authentication auth = ospfArea.getAuthentication();
                    Authentication authentication = null;
                    // Only the authentication type is carried over, and a missing block leaves
                    // authentication null.
                    if (auth != null) {
                        authentication = new Authentication();
                        authentication.setType(auth.getType());
                    }
                    ospfAreaModel.setAuthentication(authentication);
                    return ospfAreaModel;
                }).collect(Collectors.toSet());
                ospfConfigCore.setOspfAreas(ospfAreaCore);
            }

            routerConfig.setOspfConfig(ospfConfigCore);

        }else{
            logger.info("Ospf config is not present.");
        }

        routerConfig.setOspf(flagState);

    }

    /**
     * The enabled flag is always copied. The rule set stays null when the rules container is
     * absent and is empty when the container has no rules.
     */
    private RouteRedistribution getRouteRedistribution(Redistribution redistribution){

        RouteRedistribution routeRedistribution = new RouteRedistribution();
        routeRedistribution.setEnabled(CommonUtils.toBoolean(redistribution.isEnabled()));
        if(redistribution.getRules()!=null) {
            Set<RouteRedistributionRule> rules = new HashSet<>();
            for (com.pelvanix.model.vmware.nsx.v4_0.RuleType rRule : CollectionUtils.emptyIfNull(redistribution.getRules().getRule())) {
                RouteRedistributionRule coreRRule = new RouteRedistributionRule();
                coreRRule.setRuleId(rRule.getId());
                // Each rule gets the protocols it learns from, taken from the from-flags, and a
                // Permit or Deny action.
                coreRRule.setLearnFrom(getLearnedFromType(rRule.getFrom()));
                coreRRule.setAction(getRedistributionAction(rRule.getAction()));
                rules.add(coreRRule);
            }
            routeRedistribution.setRules(rules);
        }
        return routeRedistribution;
    }

    private RedistributionRuleAction getRedistributionAction(String action) {
        if(PERMIT.equalsIgnoreCase(action)){
            return RedistributionRuleAction.Permit;
        }else{
            return RedistributionRuleAction.Deny;
        }
    }

    /**
     * Adds the protocol value for each true flag. For example, bgp and static set gives a
     * two-element set, and no flags set gives an empty set.
     */
    private Set<String> getLearnedFromType(FromType from){

        Set<String> fromTypes = new HashSet<>();
        if(CommonUtils.toBoolean(from.isBgp())){
            fromTypes.add(RouteProtocolType.BGP.getValue());
        }
        if(CommonUtils.toBoolean(from.isConnected())){
            fromTypes.add(RouteProtocolType.Connected.getValue());
        }
        if(CommonUtils.toBoolean(from.isStatic())){
            fromTypes.add(RouteProtocolType.Static.getValue());
        }
        if(CommonUtils.toBoolean(from.isIsis())){
            fromTypes.add(RouteProtocolType.ISIS.getValue());
        }
        if(CommonUtils.toBoolean(from.isOspf())){
            fromTypes.add(RouteProtocolType.OSPF.getValue());
        }
        return fromTypes;
    }

    /**
     * Returns a named reference to the first interface whose ifIndex equals vnicIndex, or null
     * when none matches. As a side effect, the matched interface gets a new RoutingProtocolMapping
     * holding the area id, which replaces any earlier mapping. If two OSPF interfaces name the
     * same vnic, the one processed last decides the area.
     */
    private Reference getVnicReference(int vnicIndex,List<RouterInterface> nics,int areaId){
        for (RouterInterface ri : CollectionUtils.emptyIfNull(nics)) {
            if(ri.getIfIndex()==vnicIndex){
                RoutingProtocolMapping routingProtocolMapping = new RoutingProtocolMapping();
                routingProtocolMapping.setOspfAreaId(areaId);
                ri.setRoutingProtocolMapping(routingProtocolMapping);
                return sessionUtils.createRefWithName(customerId,ri.getObjectGuid(), ObjectType.ROUTER_INTERFACE, ri.getName());
            }
        }
        return null;
    }

    private String deriveBgpStatus(String bgpState) {
        if(null == bgpState){
            return BGP_UNKNOWN;
        } else {
            return bgpState;
        }
    }

    /**
     * Works like updateOspfConfig. The flag is always set, and BgpConfig is attached only when the
     * BGP section exists.
     */
    private void updateBgpConfig(RouterConfig routerConfig,Bgp bgpConfig){

        FlagState flagState =FlagState.Disabled;

        if(bgpConfig!=null){

            boolean isBgpEnabled =CommonUtils.toBoolean(bgpConfig.isEnabled());
            flagState= isBgpEnabled ? FlagState.Enabled : FlagState.Disabled;

            BgpConfig bgpConfigCore = new BgpConfig();
            bgpConfigCore.setDefaultOriginate(CommonUtils.toBoolean(bgpConfig.isDefaultOriginate()));
            bgpConfigCore.setGracefulRestart(CommonUtils.toBoolean(bgpConfig.isGracefulRestart()));

            if(bgpConfig.getRedistribution()!=null){
                bgpConfigCore.setRouteRedistribution(getRouteRedistribution(bgpConfig.getRedistribution()));
            }

            BgpNeighbours bgpNeighbours = bgpConfig.getBgpNeighbours();
            // The local AS is only set when a neighbours container is present, even an empty one.
            if(bgpNeighbours!=null){
                Set<BgpNeighbour> bgpNeighboursSet = new HashSet<>();
                for (com.pelvanix.model.vmware.nsx.v4_0.BgpNeighbour bgpNeighbour : CollectionUtils.emptyIfNull(bgpNeighbours.getBgpNeighbour())) {
                    BgpNeighbour coreBgpNeighbour = new BgpNeighbour();
                    // Each neighbour address is stored as a /32 endpoint.
                    coreBgpNeighbour.setIpAddress(IpAddress.create(bgpNeighbour.getIpAddress(),32,IPAddressType.ENDPOINT));
                    // The numeric remote AS wins when present. Otherwise the text form is used as
                    // it is, possibly null. The local AS below follows the same rule.
                    if(bgpNeighbour.getRemoteASNumber()!=null) {
                        coreBgpNeighbour.setRemoteAS(bgpNeighbour.getRemoteASNumber().toString());
                    } else {
                        coreBgpNeighbour.setRemoteAS(bgpNeighbour.getRemoteAS());
                    }
                    coreBgpNeighbour.setHoldDownTimer(CommonUtils.toInt(bgpNeighbour.getHoldDownTimer()));
                    coreBgpNeighbour.setKeepAliveTimer(CommonUtils.toInt(bgpNeighbour.getKeepAliveTimer()));
                    coreBgpNeighbour.setWeight(CommonUtils.toInt(bgpNeighbour.getWeight()));
                    coreBgpNeighbour.setBgpStatus(deriveBgpStatus(bgpNeighbour.getBgpState()));
                    bgpNeighboursSet.add(coreBgpNeighbour);
                }
                bgpConfigCore.setBgpNeighbours(bgpNeighboursSet);
                if(bgpConfig.getLocalASNumber()!=null) {
                    bgpConfigCore.setLocalAS(bgpConfig.getLocalASNumber().toString());
                } else {
                    bgpConfigCore.setLocalAS(bgpConfig.getLocalAS());
                }
                bgpConfigCore.setDefaultOriginate(CommonUtils.toBoolean(bgpConfig.isDefaultOriginate()));
                bgpConfigCore.setGracefulRestart(CommonUtils.toBoolean(bgpConfig.isGracefulRestart()));
            }

            routerConfig.setBgpConfig(bgpConfigCore);

        }else{
            logger.info("Bgp config is not present.");
        }

        routerConfig.setBgp(flagState);
    }

    /**
     * The old references are copied into a new set before the router's set is replaced, so the
     * comparison still sees the earlier contents. The interfaces are stored, but the router itself
     * is not, so the caller must store it. An inventory change message is added only when one is
     * produced.
     */
    void updateRouterInterfaces( LogicalRouter router,  List<RouterInterface> nics, int customerId, List<SelfDescribingMessageDO> sdms) throws Exception {

        Set<Reference> oldRIs = new HashSet<Reference>(router.getRouterInterfaces());
        Set<Reference> newRIs = storeRouterInterfaces(nics, customerId);
        router.setRouterInterfaces(newRIs);

        SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(oldRIs, newRIs, this.getClass().getName());
        if (sdm != null) {
            sdms.add(sdm);
        }
    }

    /**
     * Adds the edge device to the NSX manager and stores the manager. For a universal router on a
     * PRIMARY manager that belongs to a group, the router is also added to the group's universal
     * list and the group is stored. An error is logged only when the manager key is missing. A key
     * whose manager cannot be loaded is ignored silently.
     */
    void addEdgeDeviceAndRouterRefInNSXManager(int customerId, String managerId, Reference edgeDeviceRef, boolean universal, Reference routerRef) throws Exception {
        ModelKey nsxManagerMK = new EntityUtils().getModelKeyFromGuid(session.getConfigStore(), customerId, managerId, NSXManager.ENTITY_TYPE, false);
        if( nsxManagerMK !=null ) {
            NSXManager nsxManager = (NSXManager) session.get(nsxManagerMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            if( nsxManager != null ) {
                nsxManager.addEdgeDevice(edgeDeviceRef);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxManager, DebugContext.create(this.getClass().getSimpleName()));

                if (universal && ManagerRoleType.PRIMARY.equals(nsxManager.getRole())) {
                    Reference mgiRef = nsxManager.getNsxManagerGroup();
                    if (mgiRef != null) {
                        NSXManagerGroupInfo mgi = (NSXManagerGroupInfo) session.get(mgiRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        mgi.addUniversalLDR(routerRef);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), mgi, DebugContext.create(this.getClass().getSimpleName()));
                    }
                }
            }
        }
        else {
            logger.error("NSX Manager not present for Id {}", managerId);
        }
    }

    /**
     * A null VRF falls back to "default". Both guids use managerId as the device id as well, so
     * the interface is attached to the manager-level router device and its logical router.
     */
    public void updateRouterRef(int customerId, RouterInterface ri, String vrfName,String managerId)throws Exception {

        if(null ==vrfName){
            vrfName = "default";
        }
        String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
        Reference routerDeviceRef = sessionUtils.createRef(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE);
        ri.setRouterDevice(routerDeviceRef);

        String routerGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId, vrfName);
        ri.setRouter(sessionUtils.createRef(customerId, routerGuid, ObjectType.LOGICAL_ROUTER));
        // addToRouter loads and stores the logical router, and then the interface is stored with
        // its new router references.
        addToRouter(customerId, ri, routerGuid);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri, DebugContext.create(this.getClass().getSimpleName()));

        RouterDevice routerDevice = (RouterDevice) session.get(routerDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if(routerDevice != null ){
            Reference routerInterfaceRef = Reference.createCanonicalRefWithName(ri);
            // The reference is only added, and the device only stored, when it is not already
            // listed, so repeated calls neither duplicate it nor store again.
            if(!routerDevice.hasRouterInterface(routerInterfaceRef)){
                routerDevice.addRouterInterface(routerInterfaceRef);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, DebugContext.create(this.getClass().getSimpleName()));
            }
        }
    }


    /**
     * Reads the router id that mapFeatures put in the device's RouterConfig, so it must run after
     * mapFeatures. The edge device key is registered under that id, for the given manager, using
     * the customerId field. A null or empty router id registers nothing.
     */
    public void updateEdgeToRouterIdMapping(RouterDevice routerDevice, Reference edgeDevice ,EdgeDevice dataObj, String managerId, Reference managerRef, IEntityAssociationService iIdEntityAssociateService) throws Exception {

        String routerId = routerDevice.getRouterConfig().getRouterId();
        if(NullOrEmpty.isFalse(routerId)){
            logger.info("Adding idAssociation of routerId {} to EdgeDevice mk {}", routerId,edgeDevice.getModelKey());
            iIdEntityAssociateService.add(customerId, edgeDevice.getModelKey(), managerRef, managerId, routerId);
        }
    }

    /**
     * Fetches or creates the interface under the customerId field and overwrites every field
     * listed. The subtypes are replaced by the single edge interface subtype. The interface counts
     * as an uplink only when nicType equals "uplink", ignoring case. The connected flag is passed
     * through unchanged. Nothing is stored here.
     */
    public RouterInterface createRouterInterfaceForEdge(String guid, String nicId, String routerInterfaceName, String interfaceName, String nicType, int index, Reference routerReference, Reference routerDeviceRef, boolean isSubInterface, int mtu, Boolean isInterfaceConnected) throws Exception {

        RouterInterface routerInterface = getOrCreateRouterInterface(this.customerId ,guid);
        routerInterface.setObjectSubTypesEnum(new ObjectType[]{ObjectType.VMW_EDGE_ROUTER_INTERFACE});
        routerInterface.setNicId(nicId);
        routerInterface.setObjectGuid(guid);
        routerInterface.setName(routerInterfaceName);
        routerInterface.setUplink("uplink".equalsIgnoreCase(nicType));
        routerInterface.setIfIndex(index);
        routerInterface.setRouter(routerReference);
        routerInterface.setRouterDevice(routerDeviceRef);
        routerInterface.setConnected(isInterfaceConnected);
        routerInterface.setMtu(mtu);
        routerInterface.setInterfaceName(interfaceName);
        routerInterface.setSubInterface(isSubInterface);

        return routerInterface;
    }

    public void setAdministrativeAndOperationalStatusInEdgeRI(RouterInterface routerInterface, GatewayServicesEdge.Vnics.Vnic vnic){

        // Four cases come from the connected flag and whether a port group id is present.
        // Disconnected with a port group gives DOWN/DOWN, and connected without one also gives
        // DOWN/DOWN. Disconnected without a port group gives NOT_CONFIGURED/NOT_PRESENT. Connected
        // with a port group gives UP/UP.
        boolean isConnected = CommonUtils.toBoolean(vnic.isIsConnected());
        // Connection flag and port group disagree: interface is down
        if( (!isConnected && NullOrEmpty.isFalse(vnic.getPortgroupId())) ||
                (isConnected && NullOrEmpty.isTrue(vnic.getPortgroupId()))) {
            routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
            routerInterface.setOperationalStatus(OperationalStatus.DOWN);
        } else if (!isConnected){
            routerInterface.setAdministrativeStatus(AdministrativeStatus.NOT_CONFIGURED);
            routerInterface.setOperationalStatus(OperationalStatus.NOT_PRESENT);
        } else if (isConnected) {
            routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
            routerInterface.setOperationalStatus(OperationalStatus.UP);
        }
    }

}
