/*
 * Turns one stored NSX-T logical-router entity into the model's router device, its default VRF,
 * the distributed and service router components with their child VRFs, router interfaces, routes,
 * NAT, BGP settings and event messages. transform parses the vendor JSON and fills the router and
 * the parent VRF, then sorts the attached key-values. When an internal config is present it hands
 * off to mapInternalRouterConfig, which walks the distributed components before the service
 * components and builds interfaces through createRouterInterfaces and routes through storeRoutes.
 * Mutable fields set in transform, such as the customer, manager, references, parent VRF, message
 * list and services, are shared by every later helper, so transform must run first. postExecute
 * then scans the emitted change messages to start natted-IP processing and L3 graph triggers.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTLRComponentInfo;
import com.pelvanix.dp.nsxt.NSXTLRPortInfo;
import com.pelvanix.dp.nsxt.NSXTLogicalRouterConfig;
import com.pelvanix.dp.nsxt.NSXTRouteAdvertisement;
import com.pelvanix.dp.nsxt.NSXTRoutes;
import com.pelvanix.dp.nsxt.NSXTRoutesFromEdgeNodes;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanBackingNetwork;
import com.pelvanix.model.core.routing.BgpConfig;
import com.pelvanix.model.core.routing.BgpConnection;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.LogicalRouterHelper;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.routing.RoutingAdvertisement;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.v4_0.AppliedToList;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.NatRule;
import com.pelvanix.model.vmware.nsx.v4_0.NatRules;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTDistributedRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.programs.routing.RouteUtil;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.kubernetes.K8SMapperUtils;
import com.pelvanix.programs.store.vmware.nsx.mapper.NatFunctionService;
import com.pelvanix.programs.store.vmware.nsx.mapper.NattedIpEntityService;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * Keeps per-call state in mutable instance fields that transform reassigns on each call, so the
 * private helpers only give correct results while they are called from inside that call.
 */
public class NSXTRouterDeviceStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Component-type strings compared with NSXTLRComponentInfo.getComponentType to split
     * components into the distributed loop and the service loop, and to choose subtypes in
     * getSubTypes.
     */
    private static final String DISTRIBUTED_ROUTER_TIER0 = "DISTRIBUTED_ROUTER_TIER0";
    private static final String DISTRIBUTED_ROUTER_TIER1 = "DISTRIBUTED_ROUTER_TIER1";
    private static final String SERVICE_ROUTER_TIER0 = "SERVICE_ROUTER_TIER0";
    private static final String SERVICE_ROUTER_TIER1 = "SERVICE_ROUTER_TIER1";
    /**
     * Port resource type that createRouterInterfaces skips, so loopback ports never become router
     * interfaces.
     */
    private static final String LOOPBACK_PORT = "LogicalRouterLoopbackPort";

    /**
     * Port resource type that, like INTERNAL_ROUTING_PORT, marks an interface as internal: it is
     * bound to the child VRF and child device instead of the parent VRF, and its id and IP feed
     * route aggregation.
     */
    public static final String INTERNAL_TRANSIT  = "INTERNAL_TRANSIT"; // internal ri
    /**
     * Guid suffixes passed to getOrCreateLogicalRouter for child VRFs; the DR value also decides
     * whether the parent's IPsec VPN service is copied.
     */
    public static final String SERVICE_ROUTER = "SR";
    public static final String DISTRIBUTED_ROUTER = "DR";
    /**
     * Matched exactly against router.getType() to choose the Tier1 advertisement path, the Tier0
     * BGP/ECMP path and the uplink-connectivity event.
     */
    public static final String TIER0 = "TIER0";
    public static final String TIER1 = "TIER1";
    /**
     * Compared case-insensitively with the BGP-enabled string from the internal config, so
     * "Enabled" and "ENABLED" both select the enabled branch.
     */
    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * HA-mode values compared with equalsIgnoreCase in setEcmpState, so the mixed case of the
     * active-active constant has no effect on matching.
     */
    public static final String ACTIVE_STANDBY = "ACTIVE_STANDBY";
    public static final String ACTIVE_ACTIVE = "Active_Active";
    /**
     * Hostname taken from the entity's manager id; it is part of every guid built here for DRs,
     * SRs, interfaces, transport nodes, zones and linked routers.
     */
    private String managerId;
    private Reference managerRef;
    private Reference routerRef;
    private int customerId;
    private RouterMapperUtil routerMapperUtil;
    /**
     * The router's "default" VRF; transform creates it and the helpers keep mutating it
     * (interfaces, NAT, child VRFs, routes) before it is added to the result.
     */
    private LogicalRouter parentVrf;
    private Reference parentVrfRef;
    /**
     * The caller's message list, kept so every helper can append SDMs straight into it rather than
     * returning them.
     */
    private List<SelfDescribingMessageDO> sdms;
    private RouteService routeService;
    private LoadbalanceStateAndIpHandler loadbalanceStateAndIpHandler;
    private NatFunctionService natFunctionService;
    /**
     * Read from tenant policy on each transform call and passed into NatFunctionService.
     */
    private boolean disableNat;
    private NattedIpEntityService nattedIpEntityService;
    private Layer3DomainHelper layer3DomainHelper;
    private ModelGraph modelGraph ;
    /**
     * Helpers created once per instance and reused across calls, unlike the services rebuilt
     * inside transform.
     */
    private final NSXTRouterDeviceHelper helper= new NSXTRouterDeviceHelper();
    private final NSXTHelper nsxtHelper = new NSXTHelper();
    private final RouteUtil routeUtil = new RouteUtil();
    /**
     * Flow-context reference derived from the parent VRF guid; it is the layer3 domain for the
     * parent VRF, every child VRF and every interface that is not a Tier1 link port.
     */
    private Reference nsxtAdminDomainRef;

    /**
     * Assigned only when the entity carries an SDM version, so a later entity without one reuses
     * the value left by an earlier call on this instance, and stays null if none has been seen.
     */
    private String fetcherVersion;

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = Lists.newArrayList();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        this.customerId = customerId;
        this.sdms = sdms;
        // Get disable nat flag from the tenant policy
        Object value = policyManager.getValue(policyManager.getTenantPolicy(customerId),"samzaJobConfiguration","disableNatNsxt");
        // A missing policy value becomes the string "null" via String.valueOf, and
        // parseBoolean("null") is false, so NAT stays enabled unless the policy holds a true
        // value.
        disableNat = Boolean.parseBoolean(String.valueOf(value));
        layer3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        natFunctionService = new NatFunctionService(session,layer3DomainHelper,disableNat, ObjectType.NSXT_EDGE_NAT_RULE);
        // The graph is built over the current session here and later used by postExecute for path
        // traversals, so postExecute depends on a transform call having run before it.
        modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);

        // Loads the federation flag before the branch further down that reads
        // enableNSXTFederation.
        loadFederationFlag(this.customerId);

        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();

        try {
            // Deserialises the entity's JSON into the vendor LogicalRouter; a parse failure drops
            // into the catch block and aborts the whole transform.
            com.vmware.nsx.model.LogicalRouter vendorObject = mapper.readValue(nsxtEntity.getEntityData(),
                    com.vmware.nsx.model.LogicalRouter.class);
            managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            String guid = newObj.getObjectGuid();
            // getOrCreateObject returns the stored router when one exists, so earlier values such
            // as serviceRouters, routerConfig and edgeCluster carry over and are compared or
            // reused further on.
            NSXTRouterDevice router =(NSXTRouterDevice)
                    sessionUtils.getOrCreateObject(customerId, guid,
                            ObjectType.NSXT_ROUTER_DEVICE,BaseCoreEntity.PropertyName._canonical.name());
            managerRef = getManagerRef(newObj, customerId);
            routerRef = sessionUtils.createRef(customerId, guid, ObjectType.NSXT_ROUTER_DEVICE);
            routerMapperUtil = new RouterMapperUtil(customerId, session);
            loadbalanceStateAndIpHandler = new LoadbalanceStateAndIpHandler(session);
            nattedIpEntityService = new NattedIpEntityService(session,layer3DomainHelper);

            router.setName(vendorObject.getDisplayName());
            router.setVendorId(vendorObject.getId());
            router.setAssetIdentifier(vendorObject.getId());
            router.setType(vendorObject.getRouterType());
            router.setManager(managerRef);
            router.setModelKey(routerRef.getModelKey());
            router.setHighAvailabilityMode(vendorObject.getHighAvailabilityMode());
            router.setFailoverMode(vendorObject.getFailoverMode());
            router.setTags(NSXTTagMapperUtils.genericTagList(vendorObject.getTags()));
            // Namespace tag mapping runs only when the K8S feature flag is on for this customer,
            // and it may append its own messages to sdms.
            if(loadK8SFeatureFlag(customerId)){
                K8SMapperUtils.mapNsxtToK8SNamespaceMapper(router.getTags(), routerRef.getModelKey().getKey(),customerId, managerId,
                        currentTime, "router", sessionUtils,configStore,sdms);
            }
            // The parent VRF is keyed by manager, vendor router id and the "default" suffix, so
            // repeated runs for the same router reuse the same VRF.
            parentVrf = routerMapperUtil.getOrCreateLogicalRouter(customerId, managerId, vendorObject.getId(), "default");
            // A dangling IPsec reference is cleared before any child VRF is built, because
            // getOrCreateChildLogicalRouter copies this reference to non-DR children.
            checkIPSecVPNServiceExists(parentVrf);
            parentVrfRef = Reference.createCanonicalRef(parentVrf);
            parentVrf.setRouterDevice(routerRef);
            parentVrf.setName(vendorObject.getDisplayName());
            parentVrf.setManager(managerRef);


            // Any type other than a case-insensitive "TIER0" counts as Tier1; for example "tier0"
            // gives the Tier0 subtype, while "TIER1" or a null type gives the Tier1 subtype.
            Set<Integer> subTypes = "TIER0".equalsIgnoreCase(router.getType()) ?
                    Sets.newHashSet(ObjectType.NSXT_TIER0_ROUTER_VALUE) :
                    Sets.newHashSet(ObjectType.NSXT_TIER1_ROUTER_VALUE);

            parentVrf.setSubTypes(subTypes);
            router.setSubTypes(subTypes);
            String nsxtFlowContextGuid = GuidUtils.getNsxtFlowContextGuid(parentVrf.getObjectGuid());
            // The same flow-context reference is reused for child VRFs and interfaces, so they all
            // share this router's layer3 domain.
            nsxtAdminDomainRef = new Reference(sessionUtils.getOrCreateModelKey(customerId, nsxtFlowContextGuid,
                    ObjectType.NSXT_FLOW_CONTEXT));
            // Setting Layer3Domain for Tier0/Tier1.
            parentVrf.setLayer3Domain(nsxtAdminDomainRef);

            router.addLogicalRouter(parentVrfRef);
            // Policy references found from the router tags are added with addAll, so references
            // already held in associatedVrfs are kept and not pruned here.
            Set<Reference> policyAssociatedRefs = getAssociatedPolicyRefs(customerId, managerId,
                    vendorObject.getTags(),parentVrfRef,"associatedVrfs",nsxtEntity.getHashKey(),sdms);
            parentVrf.getAssociatedVrfs().addAll(policyAssociatedRefs);

            // With federation on, scope type and operation mode come from the raw entity data;
            // they are later copied onto DRs (scope) and SRs (scope and mode).
            if (enableNSXTFederation) {
                NSXTRouterDeviceHelper.FederationVRFConfig vrfConfig = helper.fetchFederationConfig(nsxtEntity.getEntityData());
                router.setScopeType(vrfConfig.scopeType);
                router.setOperationMode(vrfConfig.operationMode);
            } else {
                // Cleared explicitly because the router may be a reused stored object that still
                // holds values from a run with federation enabled.
                router.setScopeType(null);
                router.setOperationMode(null);
            }

            List<KeyValue> associatedEntities = nsxtEntity.getAssociatedEntities();
            KeyValue internalConfigKV = null;
            KeyValue routesKV = null;
            KeyValue natKV = null;
            KeyValue natApiKV = null;
            // A null list is treated as empty; if a key repeats, the last entry wins, and unknown
            // keys are only logged.
            for (KeyValue keyValue : CollectionUtils.emptyIfNull(associatedEntities)) {
                String key = keyValue.getKey();
                switch (key) {
                    case "lr_internal_config" :
                        internalConfigKV = keyValue;
                        break;
                    case "nsxt_routes":
                        routesKV = keyValue;
                        break;
                    case "nsxt_router_nat" :
                        natKV = keyValue;
                        break;
                    case "nsxt_nat_api_success" :
                        natApiKV = keyValue;
                        break;
                    default:
                        logger.error("Unsupported associated entity {} for router {} ", key, guid);
                }
            }

            // An empty or missing SDM version keeps the earlier fetcherVersion, which is then
            // handed to NSXTRouteMapper.
            if (NullOrEmpty.isFalse(nsxtEntity.getSDMVersion())) {
                this.fetcherVersion = nsxtEntity.getSDMVersion();
            }
            else {
                logger.warn("Collector is not upgraded yet. Switching to previously known version.");
            }

            // Without internal config no DR, SR, interface, route, NAT or BGP data is mapped, but
            // the router and parent VRF are still returned.
            if (null != internalConfigKV) {
                mapInternalRouterConfig(router, internalConfigKV, routesKV, natKV, natApiKV, ret, vendorObject, nsxtEntity.getHashKey());
            }
            else {
                logger.info("internalConfigKV is null for customerId {}", customerId);
            }
            ret.add(router);
            ret.add(parentVrf);

            // Runs after the router is in the list; it only sets a reference when the edge cluster
            // is already stored.
            setEdgeCluster(customerId, vendorObject.getEdgeClusterId(), router);
            // Must run after ret holds the service routers, since createTransportNodeUpdateSDMs
            // scans ret for Tier0 SRs.
            sdms.addAll(createTransportNodeUpdateSDMs(customerId, ret));
        } catch (Exception e) {
            logger.error("error in storing NSX-T Logical Router for customer id {}, {}", customerId, e);
            // Throwables.propagate rethrows the exception unchanged when unchecked and wraps it in
            // RuntimeException otherwise.
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Creates SDMs that update the service router references held by the transport nodes of tier0 SRs.
     * @param customerId
     * @param entities
     * @return list of SDMs created for this task
     * @throws Exception
     */
    private List<SelfDescribingMessageDO> createTransportNodeUpdateSDMs(int customerId, List<IEntity> entities)
            throws Exception {
        List<SelfDescribingMessageDO> out = new ArrayList<>();
        for (IEntity en : entities) {
            if (en instanceof NSXTServiceRouter) {
                NSXTServiceRouter sr = (NSXTServiceRouter)en;
                if (sr.getSubTypesEnum().contains(ObjectType.NSXT_TIER0_ROUTER)) {
                    // The previous state is read at currentTime - 1, the version just before this
                    // run; an SR with no model key counts as having no old nodes, so all current
                    // nodes become additions.
                    Set<Reference> oldTransportNodes = sr.getModelKey() == null ? Collections.emptySet() :
                            getTransportNodesForPrevVersion(sr.getModelKey(), currentTime - 1);
                    // first remove the old ones.
                    Sets.SetView<Reference> removedTNs = Sets.difference(oldTransportNodes, sr.getTransportNodes());
                    for (Reference tn : removedTNs) {
                        FieldUpdateData data = FieldUpdateData.newBuilder().setAction(FieldUpdateData.ActionTypeEnum.REMOVE)
                                .setFieldName(NSXTTransportNode.FieldsEnum.SERVICEROUTERS.getFieldName())
                                .addFieldValues(sr.getModelKey().getKey()).build();
                        // Each message targets the transport node's own key and updates its
                        // service-router field with this SR's key.
                        out.add(GenericReferenceUtils.createGenericReferenceSDM(tn.getModelKey().getKey(),
                                Lists.newArrayList(data),customerId,tn.getModelKey().getKey(),currentTime));
                    }

                    // then add the new ones.
                    for (Reference tn : sr.getTransportNodes()) {
                        // ADD is sent for every current node, including ones that were already
                        // linked, not just the newly added ones.
                        FieldUpdateData data = FieldUpdateData.newBuilder().setAction(FieldUpdateData.ActionTypeEnum.ADD)
                                .setFieldName(NSXTTransportNode.FieldsEnum.SERVICEROUTERS.getFieldName())
                                .addFieldValues(sr.getModelKey().getKey()).build();
                        out.add(GenericReferenceUtils.createGenericReferenceSDM(tn.getModelKey().getKey(),
                                Lists.newArrayList(data),customerId,tn.getModelKey().getKey(),currentTime));
                    }
                }
            }
        }
        return out;
    }


    /**
     * Opens a read session pinned to the given time and loads the canonical SR; when the SR was
     * not stored at that time, an empty set is returned.
     */
    private Set<Reference> getTransportNodesForPrevVersion(ModelKey srModelKey, Long time) throws Exception {
        IReadSession oldSession = SessionFactory.getInstance().getReadSession(configStore, time);
        NSXTServiceRouter oldSr = (NSXTServiceRouter) oldSession
                .get(srModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        return oldSr == null ? Collections.emptySet() : oldSr.getTransportNodes();
    }

    /**
     * Guid is built from the edge cluster id and manager, then looked up; if the cluster is not
     * stored, the router's existing edge-cluster reference is left unchanged rather than cleared.
     */
    private void setEdgeCluster(int customerId, String edgeClusterId, NSXTRouterDevice router)
            throws InterruptedException, ExecutionException {
        String edgeClusterGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_EDGE_CLUSTER, edgeClusterId, managerId);
        Reference edgeClusterRef = sessionUtils.createRef(customerId, edgeClusterGuid,
                ObjectType.NSXT_EDGE_CLUSTER);
        IEntity edgeClusterEntity = (IEntity) session.get(edgeClusterRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (edgeClusterEntity != null) {
            router.setEdgeCluster(edgeClusterRef);
        }
    }

    /**
     * Maps the decoded internal config: distributed components first, then service components,
     * then Tier1 advertisement or Tier0 BGP/ECMP, route aggregation on the parent VRF, removal of
     * stale SRs and interfaces, and linked routers. The sets declared at the start collect current
     * and previous references so deletions can be computed once at the end.
     */
    private void mapInternalRouterConfig(NSXTRouterDevice router, KeyValue internalConfigKV, KeyValue routesKV,
                                         KeyValue natKV, KeyValue natApiKV,
                                         List<IEntity> ret, com.vmware.nsx.model.LogicalRouter vendorObject, String nsxtEntityHashKey)
            throws Exception {
        // Internal config arrives as a Base64 string holding a protobuf message; a decoding or
        // parse failure propagates out to transform.
        NSXTLogicalRouterConfig internalConfig = NSXTLogicalRouterConfig
                .parseFrom(Base64.getDecoder().decode(internalConfigKV.getValue()));
        List<NSXTLRComponentInfo> componentInfoList = internalConfig.getComponentInfoList();
        // newSRs/newRIs hold what this run sees, oldRIs holds what the stored DRs and SRs held
        // before; their differences drive the delete messages.
        Set<Reference> newSRs = Sets.newHashSet();
        Set<Reference> newRIs = Sets.newHashSet();
        Set<Reference> oldRIs = Sets.newHashSet();
        Set<Reference> newExternalRIs = Sets.newHashSet();
        Set<String> linkedRouterIds = Sets.newHashSet();
        Set<Reference> childVrfs = Sets.newHashSet();
        NSXTRoutesFromEdgeNodes nsxtRoutesFromEdgeNodes = null;
        // The routes payload is optional; when it is absent, no SR is marked as failed and
        // allEdgesDown stays false.
        if (routesKV != null && routesKV.getValue() != null) {
            nsxtRoutesFromEdgeNodes = NSXTRoutesFromEdgeNodes
                    .parseFrom(Base64.getDecoder().decode(routesKV.getValue()));
        }

        // Lets the route mapper translate a linked router id into the Tier0 link-port id that
        // faces it.
        Map<String, String> linkedRouterToRiMap = getLinkedRouterToRiMap(componentInfoList);
        NSXTRouteMapper routeMapper = new NSXTRouteMapper(nsxtRoutesFromEdgeNodes, internalConfig, customerId,
                managerId, sessionUtils, fetcherVersion, linkedRouterToRiMap);
        // Created per call because it captures the current customerId and session.
        routeService = new RouteService(customerId, session, executor);

        Map<String, String> allRIIdToName = new HashMap<>();
        Set<String> internalRIIds = new HashSet<>();
        Set<String> srDrIpAddresses = new HashSet<>();
        // On newer manager versions, DR routes are not taken from the FIB; SR route lookups then
        // need DR interface names, which are merged in further down.
        boolean skipDRRoutesFromFIB = nsxtHelper.isNSXTFlashOnwards(session, managerRef.getModelKey());
        logger.info("router {}, skipDRRoutesFromFIB {}",router.getModelKey(), skipDRRoutesFromFIB);
        Set<String> srWithoutFIB = findSRsWhereFIBPullFailed(nsxtRoutesFromEdgeNodes);
        // True only when FIB data exists and the number of distinct failed SR ids equals the
        // number of route entries; for example two entries, both failed with different SR ids,
        // gives 2 == 2. An empty routes list gives false.
        final boolean allEdgesDown = nsxtRoutesFromEdgeNodes != null
                && NullOrEmpty.isFalse(nsxtRoutesFromEdgeNodes.getRoutesList())
                && nsxtRoutesFromEdgeNodes.getRoutesCount() == srWithoutFIB.size();

        Map<String, String> drRIToName = new HashMap<>();
        // Distributed components must run before service components because the SR loop reads
        // drRIToName, which this loop fills.
        for (NSXTLRComponentInfo cmp : componentInfoList) {
            if (!DISTRIBUTED_ROUTER_TIER0.equals(cmp.getComponentType()) &&
                    !DISTRIBUTED_ROUTER_TIER1.equals(cmp.getComponentType())) {
                continue;
            }
            // Fresh per component so each DR and its VRF get only their own interfaces.
            Set<Reference> newInternalRIs = new HashSet<>();
            NSXTDistributedRouter dr = mapDistributedRouter(cmp);
            Reference drRef = sessionUtils.createRef(customerId, dr.getObjectGuid(),
                    ObjectType.NSXT_ROUTER_DEVICE_DISTRIBUTED);
            // Set inside the loop, so if several DR components are present, the last one processed
            // stays on the router.
            router.setDistributedRouter(drRef);
            dr.setModelKey(drRef.getModelKey());
            dr.setManager(managerRef);
            dr.setScopeType(router.getScopeType());
            LogicalRouter internalVrfDR = getOrCreateChildLogicalRouter(dr, drRef, DISTRIBUTED_ROUTER, childVrfs);
            internalVrfDR.setSubTypes(getSubTypes(cmp.getComponentType()));
            ret.addAll(createRouterInterfaces(internalVrfDR, dr, cmp.getLogicalRouterPortsList(), newExternalRIs,
                    newInternalRIs, null, vendorObject, nsxtEntityHashKey, new HashSet<>()));
            // Previous interfaces are captured before setRouterInterfaces below replaces them;
            // swapping these lines would make removed interfaces disappear from the delete set.
            oldRIs.addAll(dr.getRouterInterfaces());
            newRIs.addAll(newInternalRIs);
            internalVrfDR.setRouterInterfaces(newInternalRIs);
            dr.setRouterInterfaces(newInternalRIs);
            dr.setSubTypes(getSubTypes(cmp.getComponentType()));
            ret.add(dr);
            ret.add(internalVrfDR);
            extractPortInfo(cmp.getLogicalRouterPortsList(), linkedRouterIds, internalRIIds, srDrIpAddresses);
            // drRIToName is declared outside the loop, so it builds up across all DR components
            // and also feeds every SR's name map.
            drRIToName.putAll(getInterfaceIdToNameMap(cmp.getLogicalRouterPortsList()));
            allRIIdToName.putAll(drRIToName);
            internalVrfDR.setSubTypes(getSubTypes(cmp.getComponentType()));
            // Only a Tier1 DR passes its own component id to the route mapper; a Tier0 DR passes
            // UNKNOWN.
            String t1DrId = UNKNOWN;
            if (DISTRIBUTED_ROUTER_TIER1.equals(cmp.getComponentType())) {
                t1DrId = cmp.getComponentId();
            }
            // When all edges failed, stored DR routes are left as they are, but the DR, its VRF
            // and its interfaces have already been added above.
            if(allEdgesDown) {
                logger.warn("Could not get FIB from any edge. Possibly all edge nodes are down. Not updating/" +
                        "deleting routes for dr {}", drRef.getModelKey().getKey());
                continue;
            }
            Set<Route> drRoutes = routeMapper.getRoutes(drRef, dr.getVendorId(), drRIToName, t1DrId, skipDRRoutesFromFIB);
            // Hands the DR routes to RouteService against the DR's child VRF; any resulting
            // message goes into sdms.
            storeRoutes(internalVrfDR, drRoutes);
        }

        Set<NSXTServiceRouter> srs = new HashSet<>();
        for (NSXTLRComponentInfo cmp : componentInfoList) {
            if (!SERVICE_ROUTER_TIER0.equals(cmp.getComponentType()) &&
                    !SERVICE_ROUTER_TIER1.equals(cmp.getComponentType())) {
                continue;
            }
            NSXTServiceRouter sr = mapServiceRouter(cmp);
            Reference srRef = sessionUtils.createRef(customerId, sr.getObjectGuid(),
                    ObjectType.NSXT_ROUTER_DEVICE_SERVICE);
            // The SR reference is recorded before any FIB check, so an SR whose FIB pull failed
            // still counts as current and is not deleted.
            newSRs.add(srRef);
            sr.setModelKey(srRef.getModelKey());
            sr.setManager(managerRef);
            sr.setSubTypes(getSubTypes(cmp.getComponentType()));
            sr.setOperationMode(router.getOperationMode());
            sr.setScopeType(router.getScopeType());
            LogicalRouter internalVrfSR = getOrCreateChildLogicalRouter(sr, srRef, SERVICE_ROUTER, childVrfs);
            internalVrfSR.setSubTypes(getSubTypes(cmp.getComponentType()));
            Set<Reference> newInternalRIs = new HashSet<>();
            Set<RouterInterface> doubleVlanRIs = new HashSet<>();
            // SRs pass their HA status so createRouterInterfaces can record load-balance state on
            // their uplink and internal interfaces.
            ret.addAll(createRouterInterfaces(internalVrfSR, sr, cmp.getLogicalRouterPortsList(), newExternalRIs,
                    newInternalRIs, cmp.getHaStatus(), vendorObject, nsxtEntityHashKey, doubleVlanRIs));

            // NAT is mapped only when the API-success flag decodes to "true", in any case. A
            // missing rules payload is treated as an empty NatRules, and the parent VRF's NAT is
            // processed again for each SR component.
            if (natApiKV != null && natApiKV.getValue() != null) {
                String natApiSuccess = new String(Base64.getDecoder().decode(natApiKV.getValue()));
                logger.info("Nat Rules Api success {} for Router {}",natApiSuccess,internalVrfSR.getName());

                if(natApiSuccess.equalsIgnoreCase("true")) {
                    if (natKV != null && natKV.getValue() != null) {
                        // The parent VRF owns the NAT function; each SR's VRF then copies the
                        // enabled flag and function from it.
                        NatRules natRules = (NatRules) CommonUtils.parseObject(Base64.getDecoder().decode(natKV.getValue()), NatRules.class);
                        addNatToRouter(parentVrf, natRules);
                        internalVrfSR.setNatEnabled(parentVrf.isNatEnabled());
                        internalVrfSR.setNatFunction(parentVrf.getNatFunction());
                    } else {
                        addNatToRouter(parentVrf, new NatRules());
                        internalVrfSR.setNatEnabled(parentVrf.isNatEnabled());
                        internalVrfSR.setNatFunction(parentVrf.getNatFunction());
                    }
                }
            }

            // As for DRs, previous interfaces are read before they are replaced on the SR.
            oldRIs.addAll(sr.getRouterInterfaces());
            newRIs.addAll(newInternalRIs);
            internalVrfSR.setRouterInterfaces(newInternalRIs);
            sr.setRouterInterfaces(newInternalRIs);
            srs.add(sr);
            ret.add(internalVrfSR);
            internalVrfSR.setSubTypes(getSubTypes(cmp.getComponentType()));
            extractPortInfo(cmp.getLogicalRouterPortsList(), linkedRouterIds, internalRIIds, srDrIpAddresses);
            // Fresh per SR: it holds only this SR's interface names, plus DR names when
            // skipDRRoutesFromFIB is set.
            Map<String, String> riIdToName = getInterfaceIdToNameMap(cmp.getLogicalRouterPortsList());
            allRIIdToName.putAll(riIdToName);
            // Routes for an SR with a failed FIB pull are neither updated nor deleted; its
            // entities and NAT are still mapped above.
            if (srWithoutFIB.contains(cmp.getComponentId())) {
                logger.warn("We did not get FIB for SR {}, hence not updating/deleting any routes for the same. " +
                        "possibly edge is not healthy.", srRef.getModelKey());
                continue;
            }

            // On newer managers the SR routes include paths through DR interfaces, so DR names are
            // merged in to resolve them.
            if (skipDRRoutesFromFIB) {
                // add DR ri names when getting SR routes.
                riIdToName.putAll(drRIToName);
            }

            Set<Route> srRoutes = routeMapper.getRoutes(srRef, sr.getVendorId(), riIdToName, UNKNOWN, false);
            storeRoutes(internalVrfSR, srRoutes);
            // Only Tier0 uplinks with a VLAN end value are candidates; each is checked against the
            // default routes of this SR.
            if (NullOrEmpty.isFalse(doubleVlanRIs)) {
                List<Route> defaultRoutes = routeUtil.getDefaultRoutes(srRoutes, executor);
                for (RouterInterface ri : doubleVlanRIs) {
                    generateDoubleVlanTaggingEvent(ri, defaultRoutes);
                }
            }
        }
        // set only if it is a tier1 router.
        String t1DrId = UNKNOWN;
        // For Tier1, the router config id replaces UNKNOWN and is passed to route aggregation
        // below.
        if (TIER1.equals(router.getType())) {
            t1DrId = internalConfig.getId();
            // To check if advertisement info is present as it is a optional field.
            if (internalConfig.hasAdvertisementInfo()) {
                // The advertisement event message is emitted before the stored advertisement
                // settings are updated.
                checkAndGenerateRoutingAdvertisementEvent(internalConfig.getAdvertisementInfo());
                // An existing routerConfig is reused so its other settings, such as BGP or ECMP,
                // are kept; only the advertisement part is replaced.
                if (router.getRouterConfig() != null) {
                    logger.info("For router {}, routerConfig exists. Updating routing advertisement info for the same.",
                            router.getModelKey());
                    router.getRouterConfig().setRoutingAdvertisementInfo(
                            nsxtConfigToRouterConfigMapper(internalConfig.getAdvertisementInfo()));
                } else {
                    logger.info("For router {}, routerConfig do not exist. Creating new routerConfig and saving " +
                            "routing advertisement info for the same.", router.getModelKey());
                    RouterConfig newRouterConfig = new RouterConfig();
                    newRouterConfig.setRoutingAdvertisementInfo(
                            nsxtConfigToRouterConfigMapper(internalConfig.getAdvertisementInfo()));
                    router.setRouterConfig(newRouterConfig);
                }
            } else {
                logger.warn("Routing advertisement info. is missing/null for tier 1 router {}", router.getModelKey());
            }
        }

        // Tier0 handling: BGP only when the config has a BGP section and the flag is enabled,
        // clearing when disabled, otherwise no change; ECMP is then set from the HA mode.
        if (TIER0.equals(router.getType())) {
            NSXTRouterDeviceStoreUtil storeUtil = new NSXTRouterDeviceStoreUtil(customerId, sessionUtils, managerId,
                    session, currentTime);
            // BGP configuration is an optional field.
            if (internalConfig.hasBgpConfiguration() && internalConfig.getBgpEnabled().equalsIgnoreCase(ENABLED)) {
                // Filled by processBGPConfig and added to ret after the branch, so BGP connection
                // entities go out with the router.
                Set<BgpConnection> bgpConnections = new HashSet<>();
                if (router.getRouterConfig() != null) {
                    // Previous neighbours are passed so the store util can compare them with the
                    // new ones; the new-config branch passes an empty set and true instead.
                    Set<BgpNeighbour> prevNeighbourList = router.getRouterConfig().getBgpConfig().getBgpNeighbours();
                    router.getRouterConfig().setBgp(FlagState.Enabled);
                    if (internalConfig.hasBgpConfiguration()) {
                        router.getRouterConfig().setBgpConfig(storeUtil.processBGPConfig(
                                internalConfig.getBgpConfiguration(), prevNeighbourList, sdms, srs, bgpConnections, router,
                                false));
                    }
                } else {
                    logger.info("For router  {}, routerConfig does not exist. Creating new routerConfig and saving " +
                            "the BGP information .", router.getModelKey());
                    RouterConfig newRouterConfig = new RouterConfig();
                    newRouterConfig.setBgp(FlagState.Enabled);
                    newRouterConfig.setBgpConfig(storeUtil.processBGPConfig(internalConfig.getBgpConfiguration(),
                            new HashSet<>(), sdms, srs, bgpConnections, router, true));
                    router.setRouterConfig(newRouterConfig);
                }
                // Appends every BGP connection gathered by processBGPConfig.
                bgpConnections.stream().iterator().forEachRemaining(ret::add);
            }
            else if (internalConfig.getBgpEnabled().equalsIgnoreCase(DISABLED)) {
                // Neighbours and local AS are cleared by putting in an empty BgpConfig rather than
                // removing the routerConfig.
                logger.info("BGP is disabled in the T0 router {}", router.getModelKey());
                // clearing the BGP neighbours and local AS and marking BGP as disabled
                if (router.getRouterConfig() != null) {
                    BgpConfig bgpConfig = new BgpConfig();
                    bgpConfig.setBgpNeighbours(null);
                    bgpConfig.setLocalAS(null);
                    router.getRouterConfig().setBgpConfig(bgpConfig);
                    router.getRouterConfig().setBgp(FlagState.Disabled);
                } else {
                    RouterConfig newRouterConfig = new RouterConfig();
                    newRouterConfig.setBgp(FlagState.Disabled);
                    BgpConfig bgpConfig = new BgpConfig();
                    bgpConfig.setBgpNeighbours(null);
                    bgpConfig.setLocalAS(null);
                    newRouterConfig.setBgpConfig(bgpConfig);
                    router.setRouterConfig(newRouterConfig);
                }
            } else {
                // Reached for any flag value other than enabled-with-config or disabled, including
                // "enabled" with no BGP section; the stored BGP settings are left unchanged.
                logger.warn("API call failed for fetching the bgp enabled config information of the T0 router {}",
                        router.getModelKey());
            }
            // Runs for every Tier0 router whatever the BGP outcome, and creates a routerConfig if
            // none exists.
            setEcmpState(router);
        }
        // SR entities go into the result only after BGP processing, which was given the same srs
        // set.
        srs.stream().iterator().forEachRemaining(ret::add);
        // Aggregated routes on the parent VRF are written only when no SR had a failed FIB pull;
        // otherwise the stored VRF routes are kept.
        if(NullOrEmpty.isTrue(srWithoutFIB)) {
            Set<Route> aggRoutes = routeMapper.getAggRoutes(parentVrfRef, allRIIdToName,
                    internalRIIds, srDrIpAddresses, t1DrId, skipDRRoutesFromFIB, internalConfig.getId());
            storeRoutes(parentVrf, aggRoutes);
        } else {
            logger.warn("Route aggregation is skipped for vrf {}", parentVrf.getModelKey().getKey());
        }
        // External interfaces from every component are attached to both the router and the parent
        // VRF, replacing the previous sets.
        router.setRouterInterfaces(newExternalRIs);
        parentVrf.setRouterInterfaces(newExternalRIs);
        // Read from the stored router before setServiceRouters below overwrites it; this order is
        // what makes stale SRs visible.
        Set<Reference> oldSrs = router.getServiceRouters();
        Sets.SetView<Reference> toBeDeletedSRs = Sets.difference(oldSrs, newSRs);
        // Interfaces held by a DR or SR last time but not produced now; an interface that moved
        // between components stays, since only membership in newRIs matters.
        Sets.SetView<Reference> toBeDeletedRIs = Sets.difference(oldRIs, newRIs);

        // Delete messages for stale SRs and interfaces go out in one call.
        Sets.SetView<Reference> toBeDeleted = Sets.union(toBeDeletedRIs, toBeDeletedSRs);

        generateDeleteSDMs(sdms, router.getModelKey(), toBeDeleted);

        // Linked routers come from every port of every component, collected by extractPortInfo.
        updateLinkedRouters(router, linkedRouterIds);
        router.setServiceRouters(newSRs);
        // Replaces the child VRF set with the VRFs built in this run.
        parentVrf.setChildVrfs(childVrfs);
    }

    /**
     * Makes sure a routerConfig exists, then maps HA mode case-insensitively: "active_active"
     * gives Enabled, "active_standby" gives Disabled, and null or any other value gives Unknown.
     */
    private void setEcmpState(NSXTRouterDevice router) {
        if (router.getRouterConfig() == null) {
            RouterConfig routerConfig = new RouterConfig();
            router.setRouterConfig(routerConfig);
        }
        if(ACTIVE_ACTIVE.equalsIgnoreCase(router.getHighAvailabilityMode())){
            router.getRouterConfig().setEcmp(FlagState.Enabled);
        } else if(ACTIVE_STANDBY.equalsIgnoreCase(router.getHighAvailabilityMode())){
            router.getRouterConfig().setEcmp(FlagState.Disabled);
        } else {
            router.getRouterConfig().setEcmp(FlagState.Unknown);
            logger.info("HA mode unavailable or unknnown forr router {}",router.getModelKey().getKey());
        }
    }

    /**
     * Flattens every component's ports, keeps Tier0 link ports that name a linked router, and maps
     * that router id to the port id.
     */
    private Map<String, String> getLinkedRouterToRiMap(List<NSXTLRComponentInfo> componentInfoList) {
        return componentInfoList.stream().flatMap(cm -> cm.getLogicalRouterPortsList().stream())
                .filter(cm -> "LogicalRouterLinkPortOnTIER0".equals(cm.getResourceType()))
                .filter(NSXTLRPortInfo::hasLinkedLogicalRouterId)
                .collect(Collectors.toMap(NSXTLRPortInfo::getLinkedLogicalRouterId,NSXTLRPortInfo::getId));
    }

    /**
     * Raises a routing advertisement event when advertisement is disabled on the Tier1 router,
     * otherwise closes any open one.
     * @param newRoutingAvertisementInfo Latest Tier1 Routing advertisement info.
     **/
    private void checkAndGenerateRoutingAdvertisementEvent(NSXTRouteAdvertisement newRoutingAvertisementInfo) {
        // The event is keyed on the router, with the manager and parent VRF as related keys;
        // enabled advertisement sends CLOSE, disabled sends OPEN, so exactly one message is added
        // per call.
        if (newRoutingAvertisementInfo.getEnabled() == false) {
            SelfDescribingMessageDO openEventSDM = NSXTSdmUtils.createCustomEventSDM(
                    ObjectType.NSXTRoutingAdvertisementEvent,
                    routerRef.getModelKey(), Arrays.asList(managerRef.getModelKey(), parentVrfRef.getModelKey()),
                    managerRef.getModelKey(), CustomEventInfo.OperationType.OPEN,
                    currentTime);
            logger.info("Tier1 router {} has routing advertisement disabled. Raising an event via sdm.",
                    routerRef.getModelKey());
            sdms.add(openEventSDM);
        }
        else{
            SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDM(
                    ObjectType.NSXTRoutingAdvertisementEvent,
                    routerRef.getModelKey(), Arrays.asList(managerRef.getModelKey(), parentVrfRef.getModelKey()),
                    managerRef.getModelKey(), CustomEventInfo.OperationType.CLOSE,
                    currentTime);
            logger.info("Closing any open NSXTRoutingAdvertisementEvent for router {} via sdm", routerRef.getModelKey());
            sdms.add(closeEventSDM);
        }
    }

    /**
     * Turns linked router ids into router-device references with the same manager. For Tier1, OPEN
     * is sent when the router holds exactly one logical router and nothing is linked, CLOSE when
     * exactly one router is linked; two or more links send neither.
     */
    private void updateLinkedRouters(NSXTRouterDevice router, Set<String> linkedRouterIds) {
        Set<Reference> linkedRouters = linkedRouterIds.stream().map(id -> {
            String linkedRouterGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_ROUTER_DEVICE, id, managerId);
            return sessionUtils.createRef(customerId, linkedRouterGuid, ObjectType.NSXT_ROUTER_DEVICE);
        }).collect(Collectors.toSet());
        if (TIER1.equals(router.getType())) { // check if tier1 has no linked routers, raise no uplink connectivity event
            if ((NullOrEmpty.isFalse(router.getLogicalRouters())) && (router.getLogicalRouters().size()==1)
                    && (linkedRouters.size() == 0)) {
                logger.info("Tier1 router {} got disconnected from T0. Raising an event via sdm.", routerRef.getModelKey());
                SelfDescribingMessageDO openEventSDM = NSXTSdmUtils.createCustomEventSDM(
                        ObjectType.NSXTNoUplinkConnectivityEvent,
                        routerRef.getModelKey(), Arrays.asList(managerRef.getModelKey(), parentVrfRef.getModelKey()),
                        managerRef.getModelKey(), CustomEventInfo.OperationType.OPEN,
                        currentTime);
                sdms.add(openEventSDM);
            }
            else if(linkedRouters.size() == 1){
                logger.info("Closing any open NSXTNoUplinkConnectivityEvents for router {} via sdm", routerRef.getModelKey());
                SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDM(
                        ObjectType.NSXTNoUplinkConnectivityEvent,
                        routerRef.getModelKey(), Arrays.asList(managerRef.getModelKey(), parentVrfRef.getModelKey()),
                        managerRef.getModelKey(), CustomEventInfo.OperationType.CLOSE,
                        currentTime);
                sdms.add(closeEventSDM);
            }
        }
        router.setLinkedRouters(linkedRouters);
    }

    /**
     * Copies the four advertisement flags into the model's RoutingAdvertisement; other vendor
     * fields are not carried over.
     */
    private RoutingAdvertisement nsxtConfigToRouterConfigMapper(NSXTRouteAdvertisement advertisementInfo) {
        RoutingAdvertisement routerAdvConfigInfo = new RoutingAdvertisement();
        routerAdvConfigInfo.setAdvertiseStaticRoutes(advertisementInfo.getAdvertiseStaticRoutes());
        routerAdvConfigInfo.setAdvertiseNsxConnectedRoutes(advertisementInfo.getAdvertiseNsxConnectedRoutes());
        routerAdvConfigInfo.setEnabled(advertisementInfo.getEnabled());
        routerAdvConfigInfo.setAdvertiseNatRoutes(advertisementInfo.getAdvertiseNatRoutes());
        return routerAdvConfigInfo;
    }

    /**
     * Returns SR ids whose FIB pull failed; entries with a blank SR id are ignored, so they do not
     * count toward allEdgesDown.
     */
    private Set<String> findSRsWhereFIBPullFailed(NSXTRoutesFromEdgeNodes nsxtRoutesFromEdgeNodes) {
        if (null == nsxtRoutesFromEdgeNodes || NullOrEmpty.isTrue(nsxtRoutesFromEdgeNodes.getRoutesList())) {
            return Collections.emptySet();
        }
        Set<String> srs = new HashSet<>();
        for (NSXTRoutes routes : nsxtRoutesFromEdgeNodes.getRoutesList()) {
            if (routes.getFibPullFailed() && NullOrEmpty.isFalse(routes.getSrId())) {
                logger.info("FIB pull failed for sr {} lr {}", routes.getSrId(), parentVrf.getModelKey().getKey());
                srs.add(routes.getSrId());
            }
        }
        return srs;
    }

    /**
     * Combines the DR/SR subtype with the tier subtype; an unknown component type yields an empty
     * set.
     */
    private Set<Integer> getSubTypes(String componentType) {
        Set<Integer> subtypes = new HashSet<>();
        switch (componentType) {
            case DISTRIBUTED_ROUTER_TIER0:
                subtypes.add(ObjectType.NSXT_DISTRIBUTED_ROUTER_VALUE);
                subtypes.add(ObjectType.NSXT_TIER0_ROUTER_VALUE);
                break;
            case DISTRIBUTED_ROUTER_TIER1:
                subtypes.add(ObjectType.NSXT_DISTRIBUTED_ROUTER_VALUE);
                subtypes.add(ObjectType.NSXT_TIER1_ROUTER_VALUE);
                break;
            case SERVICE_ROUTER_TIER0:
                subtypes.add(ObjectType.NSXT_SERVICE_ROUTER_VALUE);
                subtypes.add(ObjectType.NSXT_TIER0_ROUTER_VALUE);
                break;
            case SERVICE_ROUTER_TIER1:
                subtypes.add(ObjectType.NSXT_SERVICE_ROUTER_VALUE);
                subtypes.add(ObjectType.NSXT_TIER1_ROUTER_VALUE);
                break;
            default:
        }
        return subtypes;
    }

    /**
     * On duplicate port ids the later display name wins, so no exception is thrown for repeated
     * ids.
     */
    private Map<String, String> getInterfaceIdToNameMap(List<NSXTLRPortInfo> logicalRouterPortsList) {
        return logicalRouterPortsList.stream().collect(Collectors.toMap(NSXTLRPortInfo::getId,
                NSXTLRPortInfo::getDisplayName, (oldValue,newValue) -> newValue));

    }

    /**
     * Passes a null router reference and true to RouteService; a null result adds nothing, and a
     * failure is logged and rethrown, aborting the transform.
     */
    private void storeRoutes(LogicalRouter logicalRouter, Set<Route> routes) {
        try {
            // Pass null as router reference.
            SelfDescribingMessageDO sdm = routeService
                    .updateRoutes(routes, logicalRouter, null,true);
            if (sdm != null) {
                this.sdms.add(sdm);
            }
        } catch (Exception e) {
            logger.error("error while storing NSX-T routes, logical router {} for customer id {}, {}",
                    logicalRouter.getObjectGuid(), customerId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Linked router ids are taken from any port type; internal port types are matched
     * case-insensitively here, and their ids and IPs feed route aggregation.
     */
    private void extractPortInfo(List<NSXTLRPortInfo> lrPortInfos, Set<String> linkedLRs, Set<String> internalRIIds, Set<String> srDrIpAddresses) {
        for (NSXTLRPortInfo portInfo : CollectionUtils.emptyIfNull(lrPortInfos)) {
            if (NullOrEmpty.isFalse(portInfo.getLinkedLogicalRouterId())) {
                linkedLRs.add(portInfo.getLinkedLogicalRouterId());
            }
            if (INTERNAL_TRANSIT.equalsIgnoreCase(portInfo.getResourceType()) ||
                    "INTERNAL_ROUTING_PORT".equalsIgnoreCase(portInfo.getResourceType())) {
                internalRIIds.add(portInfo.getId());
                srDrIpAddresses.add(portInfo.getIpAddress());
            }
        }
    }

    /**
     * A node already linked to this component is kept without a store lookup; a new node is kept
     * only when it is already stored, so unknown ids are dropped.
     */
    private Set<Reference> getTransportNodes(NSXTLRComponentInfo cmp, Set<Reference> oldTransportNodes) throws Exception {
        Set<Reference> newTransportNodes = Sets.newHashSet();
        for (String tn : CollectionUtils.emptyIfNull(cmp.getTransportNodeIdsList())) {
            Reference tnRef = getTransportNodeRef(tn);
            // previously the trans node is associated with the service router
            if (oldTransportNodes.contains(tnRef)) {
                newTransportNodes.add(tnRef);
            } else {
                // check if transport node exists in db
                NSXTTransportNode tnObj = (NSXTTransportNode) session
                        .get(tnRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (tnObj != null) {
                    newTransportNodes.add(tnRef);
                }
            }
        }
        return newTransportNodes;
    }

    /**
     * Empty or null ids give a null reference, so an SR with no active node gets a null active
     * transport node.
     */
    private Reference getTransportNodeRef(String tnId) {
        if (Strings.isNullOrEmpty(tnId)) {
            return null;
        }
        String tnGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, tnId, managerId);
        return sessionUtils.createRef(customerId, tnGuid, ObjectType.NSXT_TRANSPORT_NODE);
    }


    /**
     * Same rule as transport nodes: previously linked zones are kept, new ones only if stored.
     */
    private Set<Reference> getTransportZones(NSXTLRComponentInfo cmp, Set<Reference> oldTransportZones) throws Exception {
        Set<Reference> newTransportZones = Sets.newHashSet();

        for (String tz : CollectionUtils.emptyIfNull(cmp.getTransportZoneIdList())) {
            String tzGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_ZONE, tz, managerId);
            Reference tzRef = sessionUtils.createRef(customerId, tzGuid, ObjectType.NSXT_TRANSPORT_ZONE);
            if (oldTransportZones.contains(tzRef)) {
                newTransportZones.add(tzRef);
            } else {
                // check if transport zone exists in db
                NSXTTransportZone tzObj = (NSXTTransportZone)session
                        .get(tzRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (tzObj != null) {
                    newTransportZones.add(tzRef);
                }
            }
        }
        return newTransportZones;
    }

    /**
     * Loads or creates the DR by component id and manager, links it to this router, and refreshes
     * its transport nodes and zones against its stored ones; failures are rethrown unchecked.
     */
    private NSXTDistributedRouter mapDistributedRouter(NSXTLRComponentInfo cmp) {
        String drGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_ROUTER_DEVICE_DISTRIBUTED,
                cmp.getComponentId(), managerId);
        try {
            NSXTDistributedRouter distributedRouter = (NSXTDistributedRouter)
                    sessionUtils.getOrCreateObject(customerId, drGuid,
                            ObjectType.NSXT_ROUTER_DEVICE_DISTRIBUTED,BaseCoreEntity.PropertyName._canonical.name());
            distributedRouter.setName(cmp.getDisplayName());
            distributedRouter.setVendorId(cmp.getComponentId());
            distributedRouter.setParentRouter(routerRef);
            distributedRouter.setManager(managerRef);
            Set<Reference> newTNs = getTransportNodes(cmp, distributedRouter.getTransportNodes());
            distributedRouter.setTransportNodes(newTNs);
            Set<Reference> newTZs = getTransportZones(cmp, distributedRouter.getTransportZones());
            distributedRouter.setTransportZones(newTZs);
            return distributedRouter;
        } catch (Exception e) {
            logger.error("error in storing NSX-T Distributed Router {} for customer id {}, {}",
                    drGuid, customerId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Same as the DR mapping, with the active transport node set on top; the vendor id set here is
     * what the child VRF guid is built from.
     */
    private NSXTServiceRouter mapServiceRouter(NSXTLRComponentInfo cmp) {
        String srGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_ROUTER_DEVICE_SERVICE,
                cmp.getComponentId(), managerId);
        try {
            NSXTServiceRouter serviceRouter = (NSXTServiceRouter)
                    sessionUtils.getOrCreateObject(customerId, srGuid,
                            ObjectType.NSXT_ROUTER_DEVICE_SERVICE, BaseCoreEntity.PropertyName._canonical.name());
            serviceRouter.setName(cmp.getDisplayName());
            serviceRouter.setVendorId(cmp.getComponentId());
            serviceRouter.setParentRouter(routerRef);
            serviceRouter.setManager(managerRef);
            Set<Reference> newTNs = getTransportNodes(cmp, serviceRouter.getTransportNodes());
            serviceRouter.setTransportNodes(newTNs);
            serviceRouter.setActiveTransportNode(getTransportNodeRef(cmp.getActiveTransportNodeId()));
            Set<Reference> newTZs = getTransportZones(cmp, serviceRouter.getTransportZones());
            serviceRouter.setTransportZones(newTZs);
            return serviceRouter;
        } catch (Exception e) {
            logger.error("error in storing NSX-T Service Router {} for customer id {}, {}",
                    srGuid, customerId, e);
            throw Throwables.propagate(e);
        }
    }


    /**
     * Must run after the component's vendor id and name are set, because the child VRF guid and
     * name come from them. The VRF is linked to the parent VRF, the child device and the shared
     * layer3 domain, and is added to childVrfs.
     */
    private LogicalRouter getOrCreateChildLogicalRouter(RouterDevice childRouterDevice,
                                                        Reference childRouterRef,
                                                        String guidSuffix, Set<Reference> childVrfs) {
        try {
            LogicalRouter vrf = routerMapperUtil.getOrCreateLogicalRouter(customerId, managerId,
                    childRouterDevice.getVendorId(), guidSuffix);
            Reference vrfRef = Reference.createCanonicalRef(vrf);
            vrf.setRouterDevice(childRouterRef);
            vrf.setName(childRouterDevice.getName());
            vrf.setManager(managerRef);
            vrf.setParentVrf(parentVrfRef);
            vrf.setVendorId(childRouterDevice.getVendorId());
            childRouterDevice.addLogicalRouter(vrfRef);
            childVrfs.add(vrfRef);

            // IPSecVPNService is copied from the parent VRF to every child except the DR
            if(!guidSuffix.equals(DISTRIBUTED_ROUTER)) {
                vrf.setIpsecVPNService(parentVrf.getIpsecVPNService());
            }
            // DR and SR VRFs share the layer3 domain of the parent router
            vrf.setLayer3Domain(nsxtAdminDomainRef);

            return vrf;
        } catch (Exception e) {
            logger.error("error in storing NSX-T SR/DR Router VRF {} for customer id {}, {}",
                    childRouterDevice.getObjectGuid(), customerId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Maps each NAT rule id to the router interface built from the first applied-to value, skips
     * rules with no applied-to list, then lets NatFunctionService produce messages; any exception
     * is logged at info and swallowed, so NAT errors never fail the transform.
     */
    private void addNatToRouter(LogicalRouter logicalRouter,NatRules natRules) {

        List<NatRule> natRuleList = natRules.getNatRule();
        Features features = new Features();
        Features.Nat nat = new Features.Nat();
        nat.setNatRules(natRules);
        features.setNat(nat);
        try {
            Map<Integer,RouterInterface> integerRouterInterfaceMap = new HashMap<>();

            for(NatRule natRule : natRuleList){
                if(natRule.getAppliedToList() != null){
                    List<AppliedToList.AppliedTo> appliedToList = natRule.getAppliedToList().getAppliedTo();
                    // only the first applied-to entry is used
                    for(AppliedToList.AppliedTo appliedTo:appliedToList){
                        // The interface guid uses the same recipe as createRouterInterfaces, so it
                        // resolves to the router interface for that port.
                        String guid = NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE, appliedTo.getValue(), managerId);
                        RouterInterface ri = (RouterInterface)sessionUtils.getOrCreateObject(customerId, guid, ObjectType.ROUTER_INTERFACE,BaseCoreEntity.PropertyName._canonical.name());
                        integerRouterInterfaceMap.put(natRule.getRuleId(),ri);
                        break;
                    }
                }
            }

            sdms.addAll(natFunctionService.process(customerId,logicalRouter,integerRouterInterfaceMap,features));
        } catch (Exception e) {
            logger.info("Error while creating RouterInterfaceMap {}",e);
        }

    }

    /**
     * Builds one router interface per non-loopback port and returns them. External references are
     * added to newExternalRIs, while every built interface, external or internal, is added to
     * newInternalRIs. Uplinks needing a VLAN check go into doubleVlanEventRIs. If any interface's
     * L2 reference changed, one L3 graph trigger message is added after the loop.
     */
    private List<IEntity> createRouterInterfaces(LogicalRouter internalVrf,
                                                 RouterDevice internalRouter,
                                                 List<NSXTLRPortInfo> portInfoList,
                                                 Set<Reference> newExternalRIs,
                                                 Set<Reference> newInternalRIs,
                                                 String haStatus,
                                                 com.vmware.nsx.model.LogicalRouter logicalRouter, String nsxtEntityHashKey,
                                                 Set<RouterInterface> doubleVlanEventRIs) {
        boolean anyRiL2Change=false;
        List<IEntity> ret= Lists.newArrayList();
        // The VIP map may be null; later lookups check for null before using it.
        Map<String, String> uplinkPortVipMap =  helper.extractVipPortMap(logicalRouter);
        if (uplinkPortVipMap == null) {
            logger.info("VIP not configured for Router with ID {}", logicalRouter.getId());
        }
        else {
            logger.info("(Uplink port id,VIP mapping) {}", uplinkPortVipMap.toString());
        }
        List<Route> defaultRoutes = null;
        try {
            for (NSXTLRPortInfo portInfo : portInfoList) {
                String portType = portInfo.getResourceType();
                // to skip loopback ports for LR/SR/DR
                if (LOOPBACK_PORT.equals(portType)) {
                    continue;
                }
                // The guid comes from the port id and manager, so the stored interface for a port
                // is reused on each run.
                String guid = NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE, portInfo.getId(), managerId);
                RouterInterface ri = (RouterInterface) sessionUtils.getOrCreateObject(customerId, guid,
                        ObjectType.ROUTER_INTERFACE,BaseCoreEntity.PropertyName._canonical.name());
                ModelKey riMK = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.ROUTER_INTERFACE);
                ri.setModelKey(riMK);
                ri.setName(portInfo.getDisplayName());
                ri.setInterfaceName(portInfo.getDisplayName());
                ri.setManager(managerRef);
                // Both values must be present; the prefix string is parsed as an int, for example
                // "24".
                if (portInfo.hasIpAddress() && portInfo.hasPrefixLength()) {
                    RouterInterfaceHelper.addIpAddress(portInfo.getIpAddress(),
                            Integer.parseInt(portInfo.getPrefixLength()), ri);
                } else {
                    logger.info("IP address {} or prefix length {} is not present", portInfo.getIpAddress(), portInfo.getPrefixLength());
                }
                ri.setRouterPortType(portType);
                ri.setMtu(portInfo.getMtu());
                ri.setPhysicalAddress(portInfo.getMacAddress());
                if (NullOrEmpty.isFalse(portInfo.getLogicalSwitchPortId())) {
                    String lpGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_LOGICAL_PORT,
                            portInfo.getLogicalSwitchPortId(), managerId);
                    ri.setSwitchPortBase(sessionUtils.createRef(customerId, lpGuid, ObjectType.NSXT_LOGICAL_PORT));
                }

                // Admin state maps directly to UP or DOWN.
                if(portInfo.getAdminStateUp()) {
                    ri.setAdministrativeStatus(AdministrativeStatus.UP);
                } else {
                    ri.setAdministrativeStatus(AdministrativeStatus.DOWN);
                }

                // Disconnected only when the port has no switch, no switch port and is admin down;
                // an admin-down port still attached to a switch counts as connected.
                if( NullOrEmpty.isTrue(portInfo.getLogicalSwitchId()) && NullOrEmpty.isTrue(portInfo.getLogicalSwitchPortId()) &&
                        !portInfo.getAdminStateUp()){
                    ri.setConnected(false);
                }else {
                    ri.setConnected(true);
                }
                if (portInfo.hasUrpfMode()) ri.setURPFMode(portInfo.getUrpfMode());
                String logicalSwitchId = portInfo.getLogicalSwitchId();
                String linkedLogicalRouterPortId = portInfo.getLinkedLogicalRouterPortId();
                String linkedLogicalwitchPortId = portInfo.getLogicalSwitchPortId();

                // L2 is resolved in this order: the port's own logical switch; otherwise the
                // stored L2 of the linked router port's interface; otherwise the logical switch
                // behind the switch port.
                Reference l2Ref = null;
                if (NullOrEmpty.isFalse(logicalSwitchId)) {
                    String l2Guid =
                            NSXTGuidCreator.createGuid(ObjectType.NSXT_L2_NETWORK, logicalSwitchId, managerId);
                    l2Ref = sessionUtils.createRef(customerId, l2Guid, ObjectType.NSXT_L2_NETWORK);
                } else if (NullOrEmpty.isFalse(linkedLogicalRouterPortId)) {
                    String linkedRIGuid =
                            NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE, linkedLogicalRouterPortId, managerId);
                    Reference linkedRIRef =
                            sessionUtils.createRef(customerId, linkedRIGuid, ObjectType.ROUTER_INTERFACE);

                    // The linked interface is read from the store, so its L2 is known only if an
                    // earlier run already saved it.
                    RouterInterface entity  = (RouterInterface)session.get(linkedRIRef.getModelKey()
                            ,BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (entity != null && entity.getLayer2Network() != null) {
                        l2Ref = entity.getLayer2Network();
                        NSXTLayer2Network l2 = (NSXTLayer2Network)session.get(l2Ref.getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (l2 != null) {
                            logicalSwitchId = l2.getVendorId();
                        }
                    }
                } else if (NullOrEmpty.isFalse(linkedLogicalwitchPortId)) {
                    String lpGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_LOGICAL_PORT,
                            linkedLogicalwitchPortId, managerId);
                    NSXTLogicalPort nsxtLP = (NSXTLogicalPort) sessionUtils.get(customerId, lpGuid,
                            ObjectType.NSXT_LOGICAL_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (nsxtLP != null) {
                        Reference switchRef = nsxtLP.getDevice();
                        if (switchRef != null) {
                            NSXTLogicalSwitch nsxtLogicalSwitch = (NSXTLogicalSwitch)session.get(
                                    switchRef.getModelKey(),BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (nsxtLogicalSwitch != null) {
                                l2Ref = nsxtLogicalSwitch.getLayer2Network();
                                logicalSwitchId = nsxtLogicalSwitch.getVendorId();
                            }
                        }
                    }
                }

                // For uplinks a VLAN-backed L2 replaces l2Ref with its VLAN layer2 network and
                // sets the VLAN on the interface; a VLAN-typed L2 with VLAN 0/0 asks for a later
                // fill; anything else clears the VLAN.
                if ("LogicalRouterUpLinkPort".equals(portType)) {
                    NSXTLayer2Network uplinkL2 = null;
                    if (l2Ref != null) {
                         uplinkL2 = (NSXTLayer2Network)session.get(l2Ref.getModelKey(),
                                 BaseCoreEntity.PropertyName._canonical.name()).get();
                    }
                    if ((uplinkL2 != null) && (uplinkL2.getVlanLayer2Network() != null) && uplinkL2.getBackingNetwork() != null) {
                        Vlan vlan = ((VlanBackingNetwork)uplinkL2.getBackingNetwork()).getVlan();
                        ri.setVlan(vlan);
                        l2Ref = uplinkL2.getVlanLayer2Network();
                        // Gives the VLAN layer2 reference a name built from the VLAN when it has
                        // none.
                        if (NullOrEmpty.isTrue(l2Ref.getName())) {
                            l2Ref.setName(Layer2Utils.getVlanName(vlan.toString()));
                        }
                        logger.info("Uplink RI {}. Mapped to VLAN {}. UplinkL2.vlan ref {}.",riMK,vlan,
                                uplinkL2.getVlanLayer2Network());

                    } else if ((uplinkL2 != null) && ILayer2Network.BackingNetworkType.VLAN.equals(uplinkL2.getBackingNetworkType())) {

                        // A start and end of 0 means the VLAN is not known yet, so a mapper
                        // message is queued to fill it later.
                        if(checkForZeroVlanId((VlanBackingNetwork) uplinkL2.getBackingNetwork())) {
                            logger.info("Vlan Id is 0 for NSXTL2 {} and RI {}, creating an SDM to fill it via route's " +
                                    "nextHopIpEntity",uplinkL2.getModelKey().getKey(),riMK.getKey());
                            sdms.add(NSXTSdmUtils.createVlanMapperSDM(ri, nsxtEntityHashKey, customerId, currentTime));
                        }

                        logger.info("Uplink RI {}. Setting VLAN ref {} in it.",riMK.getKey(),l2Ref.getModelKey().getKey());
                    } else {
                        // Non-VLAN uplinks get their VLAN cleared, so a VLAN left from an earlier
                        // run does not stay on a reused interface.
                        logger.info("Uplink RI {} connected to NSX-T L2 {}",
                                riMK.getKey(), l2Ref == null ? null : l2Ref.getModelKey().getKey());
                        ri.setVlan(null);
                    }
                } else if ("LogicalRouterLinkPortOnTIER1".equals(portType)) {
                    // Tier1 link ports take the layer3 domain of the linked T0 router
                    if( NullOrEmpty.isFalse(portInfo.getLinkedLogicalRouterId()) ) {
                        // The guid is built the same way as the parent VRF's default VRF and flow
                        // context, so the link port points at the linked Tier0's layer3 domain;
                        // without a linked id the domain is left as stored.
                        String t0Guid = RouterGuidUtils.getLogicalRouterGuid(managerId, portInfo.getLinkedLogicalRouterId(), "default");
                        String nsxtFlowContextGuid = GuidUtils.getNsxtFlowContextGuid(t0Guid);
                        Reference t0AdminDomain = sessionUtils.createRef(customerId, nsxtFlowContextGuid, ObjectType.NSXT_FLOW_CONTEXT);
                        ri.setLayer3Domain(t0AdminDomain);
                    }
                } else {
                    ri.setLayer3Domain(nsxtAdminDomainRef);
                }
                // The comparison runs before the overwrite below; one changed interface is enough
                // to send the trigger after the loop.
                if(!Objects.equals(l2Ref,ri.getLayer2Network())){
                    anyRiL2Change = true;
                }

                ri.setLayer2Network(l2Ref);
                Reference riRef = Reference.createCanonicalRef(ri);
                // internal RIs internal_transit and internal_rounting_port
                if (INTERNAL_TRANSIT.equals(portType) || "INTERNAL_ROUTING_PORT".equals(portType)) {
                    // Internal interfaces belong to the child VRF and child device and are not
                    // external; all others belong to the parent VRF and router and keep a pointer
                    // to the child VRF.
                    ri.setRouter(Reference.createCanonicalRef(internalVrf));
                    ri.setRouterDevice(Reference.createCanonicalRef(internalRouter));
                } else {
                    ri.setRouter(parentVrfRef);
                    ri.setRouterDevice(routerRef);
                    ri.setInternalVrf(Reference.createCanonicalRef(internalVrf));
                    newExternalRIs.add(riRef);
                }

                if (("LogicalRouterUpLinkPort".equals(portType) || INTERNAL_TRANSIT.equals(portType) ||
                        "INTERNAL_ROUTING_PORT".equals(portType) ||
                        "LogicalRouterLinkPortOnTIER1".equals(portType))
                        && internalRouter.getModelKey().getObjectType() == 827) {
                    // The IP is the configured VIP only for Tier0 routers whose port id is in the
                    // VIP map; otherwise null is passed along with the HA status.
                    logger.info("Setting ha status {} on ri {}", haStatus, riMK.getKey());
                    String ip = null;
                    if (TIER0.equals(logicalRouter.getRouterType()) && uplinkPortVipMap != null
                            && uplinkPortVipMap.containsKey(portInfo.getId())) {
                        ip = uplinkPortVipMap.get(portInfo.getId());
                    }
                    this.loadbalanceStateAndIpHandler.process(customerId, ri, haStatus, ip, LoadBalancedProtocol.Other);
                }
                // Every built interface goes into this set, including external ones, so the
                // component's interface list covers all its ports except loopbacks.
                newInternalRIs.add(riRef);
                ret.add(ri);
                // Needs a non-zero VLAN end, an uplink port and a VRF with the Tier0 subtype,
                // which together limit the double-VLAN check to Tier0 uplinks.
                if(ri.getVlan() != null && ri.getVlan().getEnd() != 0 && "LogicalRouterUpLinkPort".equals(portType) &&
                        internalVrf.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER_VALUE)) {
                    // tier-0 uplink RIs with a VLAN range end are checked for double VLAN tagging
                    doubleVlanEventRIs.add(ri);
                }

            }
        } catch (Exception e) {
            // Any failure while building interfaces aborts the whole transform via an unchecked
            // rethrow.
            logger.error("Error in creating Router Interface for VRF {} for customer id {} : {}", internalVrf
                    .getObjectGuid(), customerId, e);
            throw Throwables.propagate(e);
        }
        if(anyRiL2Change) {
            // Sent once per call, no matter how many interfaces changed L2.
            sdms.add(ProgramUtils.createSDM(currentTime,customerId,"L3GraphTrigger",
                    "com.pelvanix.model.change.RouterInterfaceL2Change",this.getClass().getName()));
        }
        return ret;
    }

    /**
     * Sends CLOSE when the next-hop lookup gives zero or several L2 networks, when the L2 is not
     * VLAN-backed, or when the VLANs match; sends OPEN with both L2 references otherwise.
     */
    private void generateDoubleVlanTaggingEvent(RouterInterface ri, List<Route> defaultRoutes)
            throws Exception {
        Set<ModelKey> l2MKs = nsxtHelper.getUplinkVlansForRI(ri, session, executor, defaultRoutes);
        if (l2MKs.isEmpty() || l2MKs.size() > 1) {
            sdms.add(getEventSDM(ObjectType.NSXTDoubleVlanTaggingEvent, ri.getModelKey(),
                    ri.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE));
            logger.info("Either no layer2 network available for physical network OR more than 2 layer2 network are " +
                            "avaialble. For router {} and router interface {}. Closing any open event.",
                    ri.getInternalVrf().getModelKey().getKey(), ri.getModelKey().getKey());
            return;
        }
        ModelKey l2NetworkMK = l2MKs.iterator().next();
        Layer2Network l2Network = (Layer2Network) session.get(l2NetworkMK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (!ILayer2Network.BackingNetworkType.VLAN.equals(l2Network.getBackingNetworkType())) {
            sdms.add(getEventSDM(ObjectType.NSXTDoubleVlanTaggingEvent, ri.getModelKey(),
                    ri.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE));
            logger.info("Layer 2 network {} obtained from nextHopEndpointIPEntity is not of VLAN type, for ri {} and" +
                    "router {}. Closing any open event.", l2NetworkMK, ri.getModelKey().getKey(),
                    ri.getInternalVrf().getModelKey().getKey());
            return;
        }
        String[] networkIds=l2Network.getBackingNetwork().getNetworkId().split("-");
        // Only the part before the first "-" of the network id is compared; for example id
        // "100-200" and VLAN end 100 sends CLOSE, while VLAN end 101 sends OPEN.
        if (ri.getVlan().getEnd() == Integer.parseInt(networkIds[0])) {
            sdms.add(getEventSDM(ObjectType.NSXTDoubleVlanTaggingEvent, ri.getModelKey(),
                    ri.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE));
            logger.info("Closing any open NSXTDoubleVlanTaggingEvent for router interface {} on router {}",
                    ri.getModelKey().getKey(), ri.getInternalVrf().getModelKey().getKey());
        }
        else {
            SelfDescribingMessageDO openEventSdm = NSXTSdmUtils.createCustomEventSDMWithPayload(
                    ObjectType.NSXTDoubleVlanTaggingEvent, ri.getModelKey(),
                    Arrays.asList(ri.getManager().getModelKey(), ri.getRouterDevice().getModelKey(),
                            ri.getInternalVrf().getModelKey()),
                    ri.getManager().getModelKey(), CustomEventInfo.OperationType.OPEN,
                    currentTime, Arrays.asList(ri.getLayer2Network(), Reference.createCanonicalRef(l2Network)),
                    null);

            logger.info("Vlan of ri {} on Tier-0 SR router {}, do not match with layer2 network " +
                    "{} on uplink port.Raising an event via SDM.",
                    ri.getModelKey().getKey(), ri.getInternalVrf().getModelKey().getKey(), l2NetworkMK.getKey());
            sdms.add(openEventSdm);
        }
    }

    /**
     * Builds a custom event keyed on the given object, with the manager as the only related key
     * and the current time.
     */
    private SelfDescribingMessageDO getEventSDM(ObjectType eventOT,
                                                ModelKey modelKey,
                                                ModelKey nsxtManagerMK,
                                                CustomEventInfo.OperationType operationType) {
        return NSXTSdmUtils.createCustomEventSDM(
                eventOT,
                modelKey, Arrays.asList(nsxtManagerMK), nsxtManagerMK, operationType, currentTime);
    }

    /**
     * True only when a VLAN exists with both start and end 0; a null VLAN gives false.
     */
    private boolean checkForZeroVlanId(VlanBackingNetwork backingNetwork) {
        return backingNetwork.getVlan()!=null && backingNetwork.getVlan().getStart() == 0 && backingNetwork.getVlan().getEnd() == 0;
    }

    /**
     * Clears the IPsec VPN reference when the service it points to is no longer stored.
     */
    private void checkIPSecVPNServiceExists(LogicalRouter logicalRouter) throws Exception{
        if(logicalRouter.getIpsecVPNService() != null){
            IEntity ipsecVPNService = (IEntity)session.get(logicalRouter.getIpsecVPNService().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if(ipsecVPNService == null) {
                logger.info("Setting IPSec VPN Service Reference null in Logical Router {} as Service {} is already deleted.",
                        logicalRouter.getModelKey(),logicalRouter.getIpsecVPNService().getModelKey());
                logicalRouter.setIpsecVPNService(null);
            }
        }
    }


    /**
     * Returns the input messages plus extras. A service-router change starts natted-IP processing
     * for its tier VRF; NAT-rule changes do so only when no SR change is in the batch;
     * logical-router changes add an L3 graph trigger. It relies on nattedIpEntityService and
     * modelGraph set by a previous transform call.
     */
    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // Starts from a copy of the input so every original message is returned, with the new ones
        // appended.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
        List<SelfDescribingMessageDO> natRuleChangeSdms = Lists.newArrayList();
        boolean containsServiceRouter = false;
        for(SelfDescribingMessageDO sdm : sdms) {
            if ("com.pelvanix.model.change".equals(sdm.getType())) {
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        // Each change payload is parsed on its own; one failure is logged and
                        // skipped without stopping the rest.
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                        if (ObjectType.NSXT_ROUTER_DEVICE_SERVICE.equals(objectType)) {
                            containsServiceRouter = true;
                            ModelKey tierRouterModelKey = getTierRouterFromServiceRouter(modelKey);
                            if(tierRouterModelKey != null) {
                                logger.info("Calling NattedpIpEntity Service for vrf {}", tierRouterModelKey);
                                retSDMs.addAll(nattedIpEntityService.process(modelKey.getCustomerId(), tierRouterModelKey));
                            }
                        } else if (ObjectType.NSXT_EDGE_NAT_RULE.equals(objectType)){
                            natRuleChangeSdms.add(sdm);
                        } else if (ObjectType.LOGICAL_ROUTER.equals(objectType)) {
                            // Uses the source message's timestamp and customer, not currentTime.
                            retSDMs.add(ProgramUtils.createSDM(sdm.getTimestamp(),sdm.getCustomerId(),"L3GraphTrigger",
                                    "com.pelvanix.model.change.LogicalRouterChange",this.getClass().getName()));
                        }
                    } catch (Exception ex) {
                        logger.error("Unexpected error in post execute", ex);
                    }
                }
            }
        }

        // Only the first collected NAT-rule message is used to find the VRF, even when several
        // were collected.
        if(!containsServiceRouter && natRuleChangeSdms.size()>0){
            try {
                ModelKey tierRouterModelKey = getTierRouterModelKey(natRuleChangeSdms.get(0));
                if(tierRouterModelKey != null) {
                    logger.info("Calling NattedpIpEntity Service for vrf due to Nat Rule change {}", tierRouterModelKey.getKey());
                    retSDMs.addAll(nattedIpEntityService.process(tierRouterModelKey.getCustomerId(), tierRouterModelKey));
                }
            }catch (Exception ex){
                logger.error("Unexpected error in calling natted ip entity service for changed nat rules", ex);
            }
        }

        return retSDMs;
    }

    /**
     * Returns the tier VRF of the first NAT-rule payload that resolves to one; payloads that fail
     * or do not resolve are skipped, and null is returned if none resolve.
     */
    private ModelKey getTierRouterModelKey(SelfDescribingMessageDO sdm) {
        if ("com.pelvanix.model.change".equals(sdm.getType())) {
            for (ByteString payload : sdm.getPayloadsList()) {
                try {
                    ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                    ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                    ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                    if (ObjectType.NSXT_EDGE_NAT_RULE.equals(objectType)) {
                        ModelKey tierModelKey = getTierRouterFromNatFunction(modelKey);
                        if(tierModelKey == null){
                            continue;
                        }
                        return tierModelKey;
                    }
                } catch (Exception ex) {
                    logger.error("Unexpected error getting Service Router", ex);
                }
            }
        }
        return null;
    }

    private ModelKey getTierRouterFromNatFunction(ModelKey modelKey) {
        // Follows natFunction and then vrf from the rule and keeps only NSX-T tier logical
        // routers; the first match is returned.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(modelKey.getKey())
                .rel("natFunction.vrf")
                .filterClass(LogicalRouter.class)
                .filterFunction(f -> LogicalRouterHelper.isNsxtTierRouter((LogicalRouter) ((Vertex) f).getRawElement())).build();
        if (processor.hasNext()) {
            return ((LogicalRouter) processor.next().getRawElement()).getModelKey();
        }

        return null;
    }

    private ModelKey getTierRouterFromServiceRouter(ModelKey modelKey) {
        // Follows the SR's logicalRouters and then their parentVrf and keeps the first NSX-T tier
        // router; for an SR whose VRF has no parent, the result is null.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                .start(modelKey.getKey())
                .rel("logicalRouters.parentVrf")
                .filterClass(LogicalRouter.class)
                .filterFunction(f -> LogicalRouterHelper.isNsxtTierRouter((LogicalRouter) ((Vertex) f).getRawElement())).build();
        if (processor.hasNext()) {
            return ((LogicalRouter) processor.next().getRawElement()).getModelKey();
        }

        return null;
    }
}
