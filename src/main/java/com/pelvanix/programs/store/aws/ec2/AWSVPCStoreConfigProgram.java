/*
 * Maps a discovered AWS VPC vendor entity into canonical model objects: the VPC data object, a
 * logical router (VRF) for it, its route tables and routes, and a per-VPC placeholder host with
 * its runtime record. transform drives the work. It first fills the VPC through mapVpc, then
 * builds the VRF, route tables and routes through createVrf and getRouteTables, and returns those
 * objects in one list. While mapping, it compares route and route table references stored just
 * before currentTime with the incoming ones, and it appends inventory-change and flow-context
 * messages to the shared sdms list. The customerId field is set at the start of transform and read
 * by the helpers, so they depend on that call having run first. postExecute later adds L3 graph
 * trigger messages derived from the change messages.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.amazonaws.services.ec2.model.Route;
import com.amazonaws.services.ec2.model.RouteTable;
import com.amazonaws.services.ec2.model.Vpc;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSHostData;
import com.pelvanix.model.aws.core.AWSHostRuntime;
import com.pelvanix.model.aws.core.AWSNextHopType;
import com.pelvanix.model.aws.core.AWSRoute;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVPCRouteTable;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSReference;
import com.pelvanix.model.aws.ec2.core.AWSVPCEntity;
import com.pelvanix.model.aws.ec2.core.AWSVPCExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.HostMaintenanceMode;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.layer3.AWSFlowContextService;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AWSVPCStoreConfigProgram extends
        GenericStoreConfigProgram<AWSVPCEntity> {
    /**
     * Power state given to the runtime of a newly created placeholder host.
     */
    public static final String POWEREDON = "POWEREDON";
    /**
     * Gateway id that populateNextHop compares case-insensitively to mark VPC-local routes; it is
     * also stored as the next hop of those routes.
     */
    public static String LOCAL_TARGET="local";
    /**
     * Customer id of the most recent transform call; mapVpc, getEntityDiffSDMs and createVrf read
     * this field rather than taking it as a parameter.
     */
    private int customerId;

    @Override
    protected List<IEntity> transform(final AWSVPCEntity newObj, int cid,
            List<SelfDescribingMessageDO> sdms) {

        // Must be set before mapVpc and createVrf run, since both build references from the field.
        this.customerId = cid;
        List<IEntity> retObjs = Lists.newArrayList();
        // Reuses the previously stored canonical VPC when there is one, so fields this program
        // does not set keep their stored values; otherwise a fresh AWSVPC is used.
        final AWSVPC dataObj = getOrCreateDataEntityInstance(newObj, cid);
        newObj.setDataObject(dataObj);
        final AWSVPC awsVpcDataObject = (AWSVPC) newObj.getDataObject();

        final AWSEntity vendorObj = (AWSEntity) newObj.getVendorObject();
        final String accountId = vendorObj.getAccountId();
        final AWSVPCExtended awsvpcExtended = AWSUtils.getAWSVpc(vendorObj.getEntityData());
        // mapVpc must run before createVrf: it sets the GUID, vendor id and name that createVrf
        // reads to build the VRF id, name and VPC reference. It can throw if the flow-context
        // check fails, which ends the whole transform.
        mapVpc(awsvpcExtended, awsVpcDataObject, accountId, sdms);
        retObjs.add(newObj.getDataObject());
        // createVrf also sets the VRF reference on awsVpcDataObject, after that object has already
        // been added to retObjs.
        List<IEntity> ret = createVrf(awsvpcExtended.getRouteTables(),
                awsVpcDataObject, awsvpcExtended.getRegion(), accountId);
        retObjs.addAll(ret);
        return retObjs;
    }

    /**
     * Fills the VPC data object from the vendor VPC: identity, tags, CIDR, state, region, manager,
     * availability zones, peers, gateways and flow context. It then ensures the flow context and
     * placeholder host exist. Diff messages are produced first, before any field of the data
     * object is changed.
     */
    private void mapVpc(AWSVPCExtended awsvpcExtended,
            AWSVPC awsVpcDataObject, String accountId,
            List<SelfDescribingMessageDO> sdms) {

        logger.info("Received AWSVPC info, {}", awsvpcExtended.getVpc()
                .getVpcId());
        Set<AWSReference> associatedVMs = awsvpcExtended.getAssociatedVMs();
        final Vpc vpc = awsvpcExtended.getVpc();
        // The VPC GUID is derived from the account id and the VPC id, so the same VPC maps to the
        // same stored object on every run.
        final String awsvpcGuid = AWSUtils.getAWSEntityGuid(accountId,
                ObjectType.AWS_VPC, vpc.getVpcId());
        // Runs before the new fields are applied, comparing the stored state with the incoming
        // route tables.
        getEntityDiffSDMs(accountId, awsvpcGuid, awsvpcExtended, sdms);
        awsVpcDataObject.setObjectGuid(awsvpcGuid);
        awsVpcDataObject.setVendorId(vpc.getVpcId());
        AWSUtils.setAWSTagsAndName(awsVpcDataObject, vpc.getVpcId(),
                vpc.getTags(), session, customerId, logger);
        awsVpcDataObject.setCidrBlock(IpAddress.createFromCidr(vpc
                .getCidrBlock()));
        awsVpcDataObject.setState(vpc.getState());
        awsVpcDataObject.setRegion(awsvpcExtended.getRegion());
        // isDefault is a boxed Boolean, so it is converted rather than unboxed directly.
        awsVpcDataObject.setDefaultVpc(CommonUtils.toBoolean(vpc.isDefault()));
        // The account manager GUID is built with a null entity id, giving one manager per account;
        // createVrf, getRouteTables and getManagerRef build the same reference.
        awsVpcDataObject.setManager(sessionUtils.createRef(
                customerId,
                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER,
                null), ObjectType.AWS_ACCOUNT_MANAGER));

        // Each zone reference carries the zone name; duplicate zone names collapse into one
        // reference in the set.
        Set<Reference> availabilityZones = awsvpcExtended.getAvailabilityZones()
                .stream().map(
                        az -> sessionUtils.createRefWithName(
                                customerId,
                                AWSUtils.getAWSEntityGuid(accountId,
                                        ObjectType.AWS_AVAILABILITY_ZONE, az),
                                ObjectType.AWS_AVAILABILITY_ZONE, az)
                ).collect(Collectors.toSet());
        awsVpcDataObject.setAvailabilityZones(availabilityZones);

        // Peer GUIDs use the peer's owner id instead of accountId, so a VPC owned by another
        // account resolves to that account's GUID.
        Set<Reference> peeredAcceptorVpcs = awsvpcExtended.getPeeredAcceptorVpcs().stream().map(
                peeredvpc -> sessionUtils.createRef(
                        customerId,
                        AWSUtils.getAWSEntityGuid(peeredvpc.getOwnerId(), ObjectType.AWS_VPC,
                                peeredvpc.getVpcId()), ObjectType.AWS_VPC)
        ).collect(Collectors.toSet());
        awsVpcDataObject.setPeeredAcceptorVpcs(peeredAcceptorVpcs);

        Set<Reference> peeredRequesterVpcs = awsvpcExtended.getPeeredRequesterVpcs().stream().map(
                peeredVpc -> sessionUtils.createRef(
                        customerId,
                        AWSUtils.getAWSEntityGuid(peeredVpc.getOwnerId(), ObjectType.AWS_VPC,
                                peeredVpc.getVpcId()), ObjectType.AWS_VPC)
        ).collect(Collectors.toSet());
        awsVpcDataObject.setPeeredRequesterVpcs(peeredRequesterVpcs);

        // The helper returns null when the VPC has no VPN gateway, so a previously stored
        // reference is overwritten with null; the internet gateway on the next line works the same
        // way.
        awsVpcDataObject.setVpnGateway(getVpnGatewayRef(customerId, accountId, awsvpcExtended));
        awsVpcDataObject.setInternetGateway(getInternetGatewayRef(customerId, accountId, awsvpcExtended));
        // The flow context GUID comes from the account and VPC ids and is set even when no stored
        // context exists yet; handleFlowContextCreationForUpgrade covers that case.
        final Reference flowContextRef = sessionUtils.createRef(customerId,
                GuidUtils.getAwsFlowContextGuid(accountId, vpc.getVpcId()),
                ObjectType.AWS_FLOW_CONTEXT);
        awsVpcDataObject.setFlowContext(flowContextRef);

        // Makes sure the flow context exists for customers going through
        // an upgrade.
        handleFlowContextCreationForUpgrade(
                customerId,
                sessionUtils.createRef(customerId, awsvpcGuid, ObjectType.AWS_VPC),
                flowContextRef, sdms);

        // For AWS environments a dummy host is created for the VPC.
        logger.info("Creating a dummy host for the VPC if it does not exist.");
        // Host creation failures are logged and swallowed so the VPC mapping still completes. The
        // exception itself is passed to the logger.
        try {
            // Exceptions from host creation are caught here, so a host failure leaves the VPC host
            // reference as it was but the rest of the mapping stands.
            createOrUpdateVpcHost(accountId, awsVpcDataObject, vpc, customerId, associatedVMs);
        } catch (Exception e) {
            logger.error("Could not create dummy host for VPC {}", vpc.getVpcId(), e);
        }
    }

    /**
     * Builds inventory-change messages for routes and route tables by comparing references
     * reachable from the VPC stored before currentTime with references built from the incoming
     * route tables. The old path goes VPC, then its VRF, then the VRF's route tables, then each
     * table's routes.
     */
    private void getEntityDiffSDMs(String accountId, String awsvpcGuid, AWSVPCExtended awsvpcExtended, List<SelfDescribingMessageDO> sdms) {
        Set<Reference> oldRouteTables = new HashSet<>();
        Set<Reference> oldRoutes = new HashSet<>();
        try {
            // Reading at currentTime - 1 gives the state just before this run's own writes.
            IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(configStore, currentTime - 1);
            SessionUtils oldSessionUtils = new SessionUtils(sessionAtOldTime);
            final Reference oldVPCRef = oldSessionUtils.createRef(customerId, awsvpcGuid,
                    ObjectType.AWS_VPC);

            AWSVPC oldAWSVPC = (AWSVPC) sessionAtOldTime.get(oldVPCRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            // This return leaves the method entirely, so no diff messages are emitted when no
            // previous VPC is found.
            if (oldAWSVPC == null) {
                logger.info("Unable to fetch previous version of VPC {}", oldVPCRef.getModelKey());
                return;
            }
            LogicalRouter oldAWSVrf = (LogicalRouter) sessionAtOldTime.get(oldAWSVPC.getVrf().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            // Likewise, no diff messages are produced when the old VRF is missing or has no route
            // tables.
            if (oldAWSVrf == null || NullOrEmpty.isTrue(oldAWSVrf.getRouteTables())) {
                logger.error("Unable to fetch VRF/Route Tables for VPC {}", oldAWSVPC.getModelKey());
                return;
            }
            oldRouteTables.addAll(oldAWSVrf.getRouteTables());
            // Each old table is fetched on its own; a failure skips only that table's routes and
            // keeps the rest.
            for (Reference oldRTRef : oldRouteTables) {
                try {
                    AWSVPCRouteTable oldRT = (AWSVPCRouteTable) session.get(oldRTRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    oldRoutes.addAll(oldRT.getRoutes());
                } catch (Exception e) {
                    logger.error("Unable to fetch AWS Route Table {}", oldRTRef, e);
                }
            }
        } catch (Exception e) {
            // Any other failure is logged and processing continues; the diff below then compares
            // against whatever old references were collected before the failure.
            logger.info("CID: {}, Exception while creating Inventory diff, continuing SDM processing", customerId, e);
        }
        Set<Reference> newRoutes = new HashSet<>();
        // New references use the same GUID rules as getRouteTables, including dropping routes
        // without a destination CIDR, so both sides describe the objects that actually get stored.
        // For example, a table rtb-1 with one IPv4 route and one route lacking a destination CIDR
        // yields a single route reference.
        Set<Reference> newRouteTables = awsvpcExtended.getRouteTables().stream().map(rt -> {
            Set<Reference> rtRouteRefs = rt.getRoutes().stream()
                    .filter(r -> NullOrEmpty.isFalse(r.getDestinationCidrBlock())).map(r -> {
                String routeId = AWSUtils.getRouteId(rt.getRouteTableId(), r.getDestinationCidrBlock());
                String rGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ROUTE, routeId);
                return sessionUtils.createRef(customerId, rGuid, ObjectType.AWS_ROUTE);
            }).collect(Collectors.toSet());
            newRoutes.addAll(rtRouteRefs);
            String rtGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ROUTE_TABLE, rt.getRouteTableId());
            return sessionUtils.createRef(customerId, rtGuid, ObjectType.AWS_ROUTE_TABLE);
        }).collect(Collectors.toSet());
        SelfDescribingMessageDO routeChangeSDM = inventoryUtils.getInventoryChangeSDM(
                oldRoutes, newRoutes, this.getClass().getName());

        SelfDescribingMessageDO routeTableChangeSDM = inventoryUtils.getInventoryChangeSDM(
                oldRouteTables, newRouteTables, this.getClass().getName());

        // A null result is not added, so the list only gains messages that were actually produced;
        // routes come before route tables.
        if (routeChangeSDM != null) {
            sdms.add(routeChangeSDM);
        }
        if (routeTableChangeSDM != null) {
            sdms.add(routeTableChangeSDM);
        }
    }

    /**
     * Builds or updates the VPC's logical router and the route tables and routes under it, and
     * points the VPC at that router. The returned list holds route and route table objects
     * followed by the router.
     */
    private List<IEntity> createVrf(Set<RouteTable> vendorRouteTables,
            AWSVPC awsvpc, String region, String accountId) {
        Reference managerRef = sessionUtils.createRef(
                customerId,
                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER,
                null), ObjectType.AWS_ACCOUNT_MANAGER);

        List<IEntity> retObjs = Lists.newArrayList();
        try {
            final String vpcId = awsvpc.getVendorId();
            // The router id is derived from the VPC id, so each VPC has one router that is found
            // again under the same GUID on later runs.
            final String awsLogicalRouterId = AWSUtils.getAWSVRFId(vpcId);
            String vrfGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VRF, awsLogicalRouterId);
            final Reference vpcref = sessionUtils.createRef(customerId,
                    awsvpc.getObjectGuid(), ObjectType.AWS_VPC);
            // An existing stored router is reused; only the fields set below are overwritten.
            LogicalRouter vrf = (LogicalRouter) sessionUtils
                    .getOrCreateObject(customerId, vrfGuid,
                            ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._canonical.name());
            // set Route table
            Set<IEntity> rtObjs = getRouteTables(accountId, awsvpc, region, customerId, vendorRouteTables, vrf);
            retObjs.addAll(rtObjs);
            vrf.setManager(managerRef);
            vrf.setVendorId(awsLogicalRouterId);
            vrf.setObjectSubTypesEnum(new ObjectType[] { ObjectType.AWS_VRF });
            vrf.setName(AWSUtils.getVRFName(awsvpc.getName()));
            vrf.setAssetIdentifier(vpcId);
            Set<Reference> defaultGateways = new HashSet<>();
            // The only default gateway is a gateway routing function whose id is derived from the
            // VPC id.
            String gwRoutingFnGuid = AWSUtils.getAWSEntityGuid(accountId,
                    ObjectType.AWS_GATEWAY_ROUTING_FUNCTION, AWSUtils.getAWSGatewayRoutingFunctionId(vpcId));
            Reference gwRoutingFnRef = sessionUtils.createRef(customerId, gwRoutingFnGuid, ObjectType.AWS_GATEWAY_ROUTING_FUNCTION);
            defaultGateways.add(gwRoutingFnRef);
            vrf.setDefaultGateways(defaultGateways);
            vrf.setRouterDevice(vpcref);
            retObjs.add(vrf);
            Reference vrfRef = sessionUtils.createRef(customerId, vrfGuid, ObjectType.LOGICAL_ROUTER);
            // Reached only if every earlier step succeeded. On an exception, retObjs may already
            // hold route tables and routes but not the router, and the VPC keeps whatever router
            // reference it had before.
            awsvpc.setVrf(vrfRef);
        } catch (Exception e) {
            logger.error("Error creating VRF for AWS VPC {}",
                    awsvpc.getModelKey(), e);
        }
        return retObjs;
    }

    /**
     * Checks whether the flow context for this VPC exists in the current session and, if not,
     * queues a VPC create change message so the flow context gets created. The message is stamped
     * with the session's init time.
     */
    private void handleFlowContextCreationForUpgrade(int customerId,
            Reference vpcRef, Reference flowContextRef, List<SelfDescribingMessageDO> sdms) {

        try {
            FlowContext context = (FlowContext) session
                    .get(flowContextRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (context == null) {
                sdms.add(AWSFlowContextService.getAWSVpcCreateChangeSDM(vpcRef, customerId, AWSVPCStoreConfigProgram.class.getName(), session.getSessionInitTime()));
            }
        } catch (Exception e) {
            logger.error("Error in handling flow context cretaion of upgrade case {}", flowContextRef);
            // Unlike host creation, failures here are rethrown, which aborts mapVpc and transform.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns a reference to the VPC's VPN gateway, or null when the extended VPC is null or has
     * no gateway id.
     */
    private Reference getVpnGatewayRef(int cid, String accountId, AWSVPCExtended awsvpcExtended) {
        if (awsvpcExtended != null && NullOrEmpty.isFalse(awsvpcExtended.getVpnGateway())) {
            return sessionUtils.createRef(cid, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPN_GATEWAY, awsvpcExtended.getVpnGateway()),
                    ObjectType.AWS_VPN_GATEWAY);
        }
        return null;
    }

    /**
     * Same as getVpnGatewayRef, but for the internet gateway.
     */
    private Reference getInternetGatewayRef(int cid, String accountId, AWSVPCExtended awsvpcExtended) {
        if (awsvpcExtended != null && NullOrEmpty.isFalse(awsvpcExtended.getInternetGateway())) {
            return sessionUtils.createRef(cid, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INTERNET_GATEWAY, awsvpcExtended.getInternetGateway()),
                    ObjectType.AWS_INTERNET_GATEWAY);
        }
        return null;
    }

    /**
     * For each vendor route table, builds or updates a canonical route table and its routes. It
     * returns all routes and tables in one unordered set and sets the router's route table
     * references to the tables that succeeded.
     */
    private Set<IEntity> getRouteTables(String accountId, AWSVPC awsvpc, String region,
            int customerId, Set<RouteTable> vendorRouteTables, LogicalRouter vrf) {
        Set<IEntity> retObjs = new HashSet<>();
        Set<AWSVPCRouteTable> awsVpcRouteTables = new HashSet<>();
        Set<Reference> awsVpcRouteTableRefs = new HashSet<>();
        Reference managerRef = sessionUtils.createRef(
                customerId,
                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER,
                null), ObjectType.AWS_ACCOUNT_MANAGER);
        // for each routing table under the VPC,
        for (RouteTable vendorRouteTable : vendorRouteTables) {
            // Collected per table and set on the table at the end, replacing its previous route
            // list.
            Set<Reference> routeRefs = new HashSet<>();
            // Routetable Ref
            Reference routeTableRef = sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ROUTE_TABLE, vendorRouteTable
                            .getRouteTableId()), ObjectType.AWS_ROUTE_TABLE);
            // Route table
            String routeTableGuid = AWSUtils.getAWSEntityGuid(accountId,
                    ObjectType.AWS_ROUTE_TABLE, vendorRouteTable.getRouteTableId());
            Set<Reference> subnetsRef = new HashSet<>();
            try {
                AWSVPCRouteTable awsVpcRouteTable = (AWSVPCRouteTable) sessionUtils
                        .getOrCreateObject(customerId, routeTableGuid,
                                ObjectType.AWS_ROUTE_TABLE, BaseCoreEntity.PropertyName._canonical.name());
                // Each association becomes a subnet reference; duplicate subnet ids collapse in
                // the set.
                subnetsRef.addAll(vendorRouteTable.getAssociations()
                        .stream()
                        .map(association -> sessionUtils.createRef(
                                customerId,
                                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SUBNET,
                                        association.getSubnetId()),
                                ObjectType.AWS_SUBNET))
                        .collect(Collectors.toSet()));
                Reference vpcRef = sessionUtils.createRef(customerId,
                        awsvpc.getObjectGuid(), ObjectType.AWS_VPC);
                awsVpcRouteTable.setVpc(vpcRef);
                awsVpcRouteTable.setSubnets(subnetsRef);
                awsVpcRouteTable.setRegion(region);
                awsVpcRouteTable.setManager(managerRef);
                awsVpcRouteTable.setVendorId(vendorRouteTable.getRouteTableId());
                AWSUtils.setAWSTagsAndName(awsVpcRouteTable,
                        vendorRouteTable.getRouteTableId(), vendorRouteTable.getTags(),
                        session, customerId, logger);
                // The table is added to the router and the result only after its fields are set,
                // so a failure earlier in this block leaves the table out entirely.
                final Reference awsVpcRouteTableRef = sessionUtils.createRef(customerId,
                        routeTableGuid, ObjectType.AWS_ROUTE_TABLE);
                awsVpcRouteTableRefs.add(awsVpcRouteTableRef);
                awsVpcRouteTables.add(awsVpcRouteTable);
                // for each routes associated with the routetable
                for (Route vendorRoute : vendorRouteTable.getRoutes()) {
                    try {
                        // Routes without an IPv4 destination CIDR are skipped, matching the filter
                        // used in getEntityDiffSDMs.
                        if (NullOrEmpty.isTrue(vendorRoute.getDestinationCidrBlock())) {
                            logger.warn("CID: {}, Destination CIDR block null, Route: {} not supported, skipping", customerId, vendorRoute);
                            continue;
                        }
                        // The route id combines the table id and the destination CIDR, so the same
                        // CIDR in two tables gives two routes, while the same pair maps to the
                        // same stored route across runs.
                        String routeId = AWSUtils.getRouteId(vendorRouteTable.getRouteTableId(),
                                vendorRoute.getDestinationCidrBlock());
                        String routeGuid = AWSUtils.getAWSEntityGuid(accountId,
                                ObjectType.AWS_ROUTE, routeId);
                        AWSRoute route = (AWSRoute) sessionUtils.getOrCreateObject(
                                customerId, routeGuid, ObjectType.AWS_ROUTE, BaseCoreEntity.PropertyName._canonical.name());
                        route.setNetwork(vendorRoute.getDestinationCidrBlock());
                        // The next hop must be populated before the name, because the name is
                        // built from route.getNextHop().
                        populateNextHop(route, vendorRoute);
                        route.setName(AWSUtils.getRouteName(awsVpcRouteTable.getName(), vendorRoute.getDestinationCidrBlock(), route.getNextHop()));
                        route.setVendorId(routeId);
                        route.setManager(managerRef);
                        route.setRouteTable(routeTableRef);
                        Reference routeRef = sessionUtils.createRef(customerId, routeGuid, ObjectType.AWS_ROUTE);
                        routeRefs.add(routeRef);
                        retObjs.add(route);
                    } catch (Exception e) {
                        logger.error("CID : {}, Error creating route : {}, for AWS Route Table: {}",
                                        customerId, vendorRoute, vendorRouteTable.getRouteTableId(), e);
                    }
                }
                // Replaces the table's routes with the ones that succeeded in this run.
                awsVpcRouteTable.setRoutes(routeRefs);
            } catch (Exception e) {
                logger.error("Error creating route table: {}, for AWS VRF: {}",
                        vendorRouteTable.getRouteTableId(), vrf.getModelKey(), e);
            }
        }
        // The router's route tables are replaced, not merged, with this run's tables.
        vrf.setRouteTables(awsVpcRouteTableRefs);
        retObjs.addAll(awsVpcRouteTables);
        return retObjs;
    }

    /**
     * Sets the next-hop type and value from the first populated target, in this order: peering
     * connection, gateway "local" (any case), any other gateway, NAT gateway, egress-only internet
     * gateway, instance. For example, gatewayId "Local" gives LOCAL with next hop "local", while
     * an igw-prefixed id gives GATEWAY with that id. When nothing matches, both fields keep the
     * values the route already had.
     */
    private void populateNextHop(AWSRoute awsRoute, Route route) {
        if (route.getVpcPeeringConnectionId() != null) {
            awsRoute.setNextHopType(AWSNextHopType.PEERING_CONNECTION.getValue());
            awsRoute.setNextHop(route.getVpcPeeringConnectionId());
        } else if (NullOrEmpty.isFalse(route.getGatewayId()) &&
                route.getGatewayId().equalsIgnoreCase(LOCAL_TARGET)) {
            awsRoute.setNextHopType(AWSNextHopType.LOCAL.getValue());
            awsRoute.setNextHop(LOCAL_TARGET);
        }else if (NullOrEmpty.isFalse(route.getGatewayId())) {
            awsRoute.setNextHopType(AWSNextHopType.GATEWAY.getValue());
            awsRoute.setNextHop(route.getGatewayId());
        } else if (NullOrEmpty.isFalse(route.getNatGatewayId())) {
            awsRoute.setNextHopType(AWSNextHopType.NAT_GATEWAY.getValue());
            awsRoute.setNextHop(route.getNatGatewayId());
        } else if (NullOrEmpty.isFalse(route.getEgressOnlyInternetGatewayId())) {
            awsRoute.setNextHopType(AWSNextHopType.EGRESS_ONLY_INTERNET_GATEWAY.getValue());
            awsRoute.setNextHop(route.getEgressOnlyInternetGatewayId());

        } else if (NullOrEmpty.isFalse(route.getInstanceId())) {
            awsRoute.setNextHopType(AWSNextHopType.INSTANCE.getValue());
            awsRoute.setNextHop(route.getInstanceId());
        } else {
            logger.error("AWS Route entry not supported {}", route.toString());
        }
    }

    /**
     * Ensures a placeholder host exists for the VPC, refreshes its virtual machine list and stores
     * it. It then creates the host's runtime record if none exists and points the VPC at the host.
     * The host GUID comes from the account and VPC ids, so there is one host per VPC.
     */
    private void createOrUpdateVpcHost(String accountId, AWSVPC awsvpc, Vpc vpc, int customerId, Set<AWSReference> associatedVMs) {
        try {
            String hostGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_HOST, vpc.getVpcId());
            Optional<AWSHostData> genericHost = ConfigStoreUtils.retrieveCanonicalObjectByGuid(
                    customerId, configStore, hostGuid, "com.pelvanix.model.core.AWSHostData.config", AWSHostData.class, currentTime);
            AWSHostData host;
            // Create host if does not exist
            if (!genericHost.isPresent()) {
                // New hosts get a model key from the object id assigned to the host GUID, plus
                // default connection, maintenance, vendor, power and manager values.
                host = new AWSHostData();
                long id = (Long)configStore.getOrCreateObjectId(customerId, hostGuid).get();
                ModelKey hostKey = ModelKey.create(customerId, ObjectType.AWS_HOST.getNumber(), id);
                host.setModelKey(hostKey);
                ServerRuntime srt = new ServerRuntime();
                host.setName(awsvpc.getName() + "-" + "Generic AWS Host");
                host.setObjectGuid(hostGuid);
                host.setMemoryMB(-1);
                host.setConnectionState(HostConnectionState.OTHER);
                host.setMaintenanceMode(HostMaintenanceMode.NOTINMAINTENANCEMODE);
                host.setVendor(VendorType.aws.getVendorName());
                srt.setPowerState(POWEREDON);
                host.setRuntime(srt);
                host.setManager(ProgramUtils.createCanonicalRef(configStore, customerId,
                        AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null), "com.pelvanix.model.core.AWSAccountManager.config"));
            } else {
                host = genericHost.get();
            }
            // The VM list is replaced on every run, for new and existing hosts alike.
            host.setVirtualMachines(convertToInstanceRefs(associatedVMs, accountId, customerId));
            logger.info("Storing canonical AWS HostData object {}", hostGuid);
            // The host is stored directly into the config store at currentTime, with change events
            // going to changeEventQueue.
            ConfigStoreUtils.store(customerId, configStore, host, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);

            // The runtime key uses the host's object id and the AWS_HOST type, and the lookup uses
            // the clock's current time rather than currentTime.
            long id = (Long)configStore.getOrCreateObjectId(customerId, hostGuid).get();
            ModelKey hostRuntimeKey = ModelKey.create(customerId, ObjectType.AWS_HOST.getNumber(), id);
            Optional<AWSHostRuntime> genericHostRuntime = ConfigStoreUtils.retrieveRuntimeObject(configStore,
                    hostRuntimeKey, AWSHostRuntime.class, Clock.instance().getCurrentTimeMillis());
            // A runtime record is written only when none is found; an existing one is left
            // unchanged.
            if (!genericHostRuntime.isPresent()) {
                AWSHostRuntime hostRuntime = new AWSHostRuntime();
                hostRuntime.setObjectGuid(hostGuid);
                hostRuntime.setFirewallState(HostFirewallState.ACTIVE);
                logger.info("Creating new Canonical HostRuntime object {}", hostGuid);
                ConfigStoreUtils.store(customerId, configStore, hostRuntime, BaseCoreEntity.PropertyName._runtime.name(), currentTime, true, changeEventQueue);
            }
            Reference hostRef = ProgramUtils.createCanonicalRef(configStore, customerId, hostGuid, "com.pelvanix.model.core.AWSHostData.config");
            awsvpc.setHost(hostRef);
        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are, and checked ones are wrapped with the
            // VPC id; mapVpc catches both and logs them.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in getting canonical object of host " + vpc.getVpcId(), e);
        }
    }

    /**
     * Turns each associated VM into a reference named after the VM, getting or creating the model
     * key for its instance GUID; an empty input gives an empty set.
     */
    private Set<Reference> convertToInstanceRefs(Set<AWSReference> associatedVMs, String accountId, int customerId) {
        return associatedVMs.stream().map(vm -> {
            String guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INSTANCE, vm.getObjectId());
            ModelKey vmMk = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.AWS_INSTANCE);
            return Reference.createRef(vmMk, vm.getName());
        }).collect(Collectors.toSet());
    }

    @Override
    protected AWSVPCEntity createCoreEntityInstance() {
        return new AWSVPCEntity();
    }

    /**
     * Returns the previously stored canonical VPC for this entity's GUID, or a new empty AWSVPC
     * when none is found.
     */
    protected AWSVPC getOrCreateDataEntityInstance(
            AWSVPCEntity coreObj, int cid) {
        final AWSVPC awsvpc = getOldDataObject(coreObj, cid,
                coreObj.getEntityType());
        return awsvpc != null ? awsvpc : new AWSVPC();
    }

    /**
     * Looks up the stored object by the entity's GUID and data-object class under the canonical
     * property.
     */
    final protected AWSVPC getOldDataObject(
            final AWSVPCEntity newObj, final int customerId, final String type) {

        return (AWSVPC) getOldDataObject(newObj.getObjectGuid(), customerId, type,
                newObj.getDataObjectClass(), BaseCoreEntity.PropertyName._canonical.name());
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return true;
    }

    /**
     * Builds the same per-account manager reference used for the VPC, router, route tables and
     * routes.
     */
    @Override
    protected Reference getManagerRef(AWSVPCEntity newObj, int cid) {
      final AWSEntity vendorObject = (AWSEntity) newObj.getVendorObject();
      final String accountId = vendorObject.getAccountId();
      String accountGuid =  AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER,
              null);
      return sessionUtils.createRef(cid,  accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    /**
     * Only logs the GUID; this override writes no vendor data.
     */
    @Override
    protected void storeVendorEntity(AWSVPCEntity entity, String propertyName, long timestamp, ConfigKey coreObjKey) {
        logger.info("Skipping storage of AWS vendor entity {}", entity.getObjectGuid());
    }

    /**
     * Adds L3 graph trigger messages derived from the change messages before passing everything to
     * the base class.
     */
    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // Copying keeps every original message, and triggers are appended after them.
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList(sdms);
        // A VPN Gateway update in the VPC triggers L3 graph processing.
        retSdms.addAll(ProgramUtils.getFilteredSDMs(sdms,
                sdm -> "com.pelvanix.model.change".equals(sdm.getType())
                        && EventUtils.isAwsVpcPropertyUpdateEvent(EventUtils.getChangeEvent(sdm),"vpnGateway"),
                "com.pelvanix.model.change.AwsVpcVpnGatewayChange",
                "L3GraphTrigger"));


        boolean vpcCreateSdmPresent = false;
        // Only the first payload of each message is parsed; a message that fails to parse is
        // logged and skipped, and the scan goes on.
        for(SelfDescribingMessageDO sdm : sdms) {
            try {
                if(sdm.getPayloadsCount() > 0 &&
                        EventUtils.isVPCCreateEvent(ChangeEvent.parseFrom(sdm.getPayloads(0)))){
                    vpcCreateSdmPresent = true;
                    break;
                }
            } catch (Exception e) {
                logger.error("Error processing VPC change sdm {}", sdm, e);
            }
        }

        // When a VPC create event is present, route and router triggers are skipped entirely.
        // Otherwise at most one trigger is added, and route next-hop or route-table-route changes
        // win over router route table changes because they are collected first. For example, three
        // route next-hop changes and one router change produce a single trigger, derived from the
        // first route change.
        if(!vpcCreateSdmPresent){
            // iterate on all change sdms and add sdm for L3 Graph processing for first entry
            List<SelfDescribingMessageDO> changeSdms = ProgramUtils.getFilteredSDMs(sdms,
                    sdm -> "com.pelvanix.model.change".equals(sdm.getType())
                            && (EventUtils.isAWSRouteNextHopUpdateEvent(EventUtils.getChangeEvent(sdm))
                            || EventUtils.isRouteTableRoutesUpdateEvent(EventUtils.getChangeEvent(sdm))),
                    "com.pelvanix.model.change.AwsRouteTableRoutesChange",
                    "L3GraphTrigger");

            changeSdms.addAll(ProgramUtils.getFilteredSDMs(sdms,
                    sdm -> "com.pelvanix.model.change".equals(sdm.getType())
                            && (EventUtils.isAWSVRFRouteTableUpdateEvent(EventUtils.getChangeEvent(sdm))),
                    "com.pelvanix.model.change.AwsVrfRouteTableChange",
                    "L3GraphTrigger"));

            if(changeSdms.size() > 0){
                retSdms.add(changeSdms.get(0));
            }
        }

         // The base class receives the original messages plus all added triggers.
         return super.postExecute(retSdms);
    }
}
