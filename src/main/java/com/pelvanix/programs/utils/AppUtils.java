/*
 * Collects the model keys of network elements that lie on paths between VMs or other entities, all
 * read through one read session. There are two sources: paths stored under a path-anchor entity
 * for each vNIC, and paths computed live by choosing endpoints with PathEndPointFactoryV2 and
 * running ComputeRouteReachability. getSwitchPortsFromPath joins the two. It turns a computed path
 * into keys by expanding every vNIC, container interface and edge logical router the path crosses
 * back into that element's stored vNIC paths. The session and ModelPathUtils are fixed at
 * construction and shared by all instance methods. The static helpers only build property bags for
 * EntityKeyName values.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.network.l3.forwarding.L3DomainRoutingService;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.layer3.ComputeRouteReachability;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.programs.topology.path.EPSelectorFacade;
import com.pelvanix.programs.topology.path.EndpointStrategySelector;
import com.pelvanix.programs.topology.path.EndpointValidator;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.topology.path.PathEndPointFactoryV2;
import com.pelvanix.programs.topology.path.PathEndpointV2;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Each instance is bound to one read session, so every lookup and path computation made by its
 * instance methods sees the same snapshot of the model.
 */
public final class AppUtils {

    /**
     * Property name read from an EntityKeyName property bag in getPropertyBag to pick up the IP
     * address of edge entities.
     */
    private static final String IP_ADDRESS_KEY = "IpAddress";

    private final IReadSession session;
    /**
     * Built from the same session in the constructor. It loads stored path entities for an anchor
     * and turns a Path into its list of entities.
     */
    private final ModelPathUtils modelPathUtils;

    public AppUtils(IReadSession session) {
        super();
        // A null session fails here with a NullPointerException carrying the message "Session",
        // before ModelPathUtils is built from it.
        Preconditions.checkNotNull(session, "Session");
        this.session = session;
        this.modelPathUtils = new ModelPathUtils(this.session);
    }

    /**
     * Walks every vNIC reference of the VM and unions the matching keys from each vNIC's stored
     * vNIC-to-physical-router paths. Only the canonical property of the VM is read.
     */
    public List<ModelKey> getPathElementKeys(ModelKey vmKey, List<ObjectType> objectTypes, Logger logger) throws Exception {
        VirtualMachineData vm = (VirtualMachineData) session.get(vmKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        logger.info("Getting paths for vm {}", vmKey.getKey());

        // A VM key that the session cannot resolve yields an empty list instead of an error. The
        // session init time is logged so the miss can be tied to the snapshot being read.
        if (vm == null) {
            logger.info("No VM for {} time {}", vmKey, session.getSessionInitTime());
            return Collections.emptyList();
        }

        // LinkedHashSet drops ports shared by several vNICs and keeps first-seen order, vNIC by
        // vNIC, in the returned list.
        Set<ModelKey> ports = new LinkedHashSet<ModelKey>();
        for (Reference reference : vm.getVnics()) {
            ports.addAll(getVnicPathSwitchPorts(reference, objectTypes, logger));
        }
        return Lists.newArrayList(ports);
    }

    /**
     * Computes paths in both directions, source to destination and then destination to source, so
     * elements met only on the return path are included too. The union keeps the forward results
     * first and drops repeats.
     */
    public List<ModelKey> getPathElementKeys(EntityKeyName srcEntityKeyName, EntityKeyName dstEntityKeyName,
                                             List<ObjectType> objectTypes, Predicate<ModelKey> includeNodesPredicate, Logger logger) throws Exception {
        Set<ModelKey> pathSwitchPorts = new LinkedHashSet<>();
        pathSwitchPorts.addAll(doGetPathElementKeys(srcEntityKeyName, dstEntityKeyName, objectTypes, includeNodesPredicate, logger));
        pathSwitchPorts.addAll(doGetPathElementKeys(dstEntityKeyName, srcEntityKeyName, objectTypes, includeNodesPredicate, logger));

        return Lists.newArrayList(pathSwitchPorts);
    }

    /**
     * Handles one direction only. A PathComputationException yields an empty set, so the other
     * direction can still contribute. Any other exception propagates to the caller.
     */
    private Set<ModelKey> doGetPathElementKeys(EntityKeyName key1, EntityKeyName key2,
                                               List<ObjectType> objectTypes, Predicate<ModelKey> includeNodesPredicate, Logger logger) throws Exception {
        try {
            ModelKey srcVMmk = new ModelKey(key1.getModelKey());
            //get Paths by directly using the PathComputeAPI
            List<Path> paths;
            // A source with an unknown IP returns an empty set before any search or selector setup
            // is done.
            if (ModelUtils.isUnknownIp(srcVMmk)) {
                return Sets.newHashSet();
            }
            ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(this.session.getConfigStore());
            DataModel dataModel;
            try {
                // A failure to build the data model is wrapped in a RuntimeException. The
                // PathComputationException handler below does not catch it, so it aborts the whole
                // call.
                dataModel = DataModelFactory.createFromResources();
            } catch (Exception e) {
                logger.error("Error instantiating BaseComputeTopology", e);
                throw new RuntimeException(e);
            }
            SearchUtils searchUtils = new SearchUtils(dataModel, StoreProgramLibrary.schema, this.session.getConfigStore(), null, esClient, false);
            //Initialize the path computation classes
            PathEndpointV2 s = new PathEndpointV2(new ModelKey(key1.getModelKey()));
            PathEndpointV2 d = new PathEndpointV2(new ModelKey(key2.getModelKey()));
            Layer3DomainHelper l3DomainHelper = Layer3DomainHelper.getInstance(this.session.getConfigStore());
            // Unlike getLogicalPath, this passes a property bag built from both endpoints. Edge
            // entities can therefore carry their IpAddress property into endpoint selection.
            EPSelectorFacade selectorContext = new EPSelectorFacade(this.session, getPropertyBag(Lists.newArrayList(key1, key2)),
                    new VMRouteSelector(), new ModelGraph(this.session, StoreProgramLibrary.schema), l3DomainHelper, new VMToVMTopologyUtils(),
                    searchUtils, PolicyManager.loadFromSystemProperties(this.session.getConfigStore()));
            EndpointStrategySelector strategySelector = new EndpointStrategySelector(selectorContext);
            EndpointValidator epValidator = new EndpointValidator(selectorContext);
            PathEndPointFactoryV2 factoryV2 = new PathEndPointFactoryV2(strategySelector, epValidator, selectorContext);
            // The factory resolves the two keys to concrete network endpoints. Their IP addresses
            // then form a single route segment spanning begin to end, with its remaining fields
            // left null.
            PathEndPointFactoryV2.SrcDestHolder srcDestHolder = factoryV2.selectEndPoints(s, d);
            NetworkEndpoint begin = srcDestHolder.getSrc();
            NetworkEndpoint end = srcDestHolder.getDest();
            RouteSegment segment = RouteSegment.create(null, begin.getIpAddress(), end.getIpAddress(),
                    null, null);
            VelocloudTopologyHelper velocloudTopologyHelper = new VelocloudTopologyHelper(new ModelKey(key1.getModelKey()).getCustomerId(), this.session, searchUtils);
            NatService natService = new NatService(new ModelKey(key1.getModelKey()).getCustomerId(),  this.session, searchUtils);
            // A fresh, empty map is created on each call and handed only to this
            // ComputeRouteReachability instance, so no state carries over between calls.
            ConcurrentMap<String, Set<String>> tierRouterToSr = new ConcurrentHashMap<>();
            ComputeRouteReachability routeReachability = new ComputeRouteReachability(StoreProgramLibrary.schema, this.session, tierRouterToSr, velocloudTopologyHelper, natService);

            logger.info("Computing Path from {} to {}", begin, end);
            // The single end-to-end segment is passed as a one-element list, together with a new,
            // empty concurrent map, for a forward computation.
            paths = routeReachability.computePath(begin, end, Lists.newArrayList(segment),
                    ComputeVMToVMTopology.PathDirection.FORWARD, new ConcurrentHashMap<>(), searchUtils);

            Set<ModelKey> allPathsSwitchPorts = new LinkedHashSet<>();
            // Each computed path is expanded through getSwitchPortsFromPath. The results are
            // unioned in path order.
            for (Path path : paths) {
                Set<ModelKey> pathSwitchPorts = new LinkedHashSet<>(getSwitchPortsFromPath(path, objectTypes, logger, includeNodesPredicate));
                allPathsSwitchPorts.addAll(pathSwitchPorts);
            }
            return allPathsSwitchPorts;
        } catch (PathComputationException ex) {
            logger.error("PathComputationException occurred {}", ex.getMessage());
            return Sets.newHashSet();
        }
    }

    /**
     * Returns the logical-port key of a container interface. Any other object type, an unresolved
     * entity or a missing lp gives an empty set, so the set holds at most one key.
     */
    private Set<ModelKey> getLPorts(ModelKey nicMk) throws Exception {
        Set<ModelKey> ports = new HashSet<>();
        if (nicMk.getObjectType() == ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE) {
            NumberedNetworkInterface nic = (NumberedNetworkInterface) this.session.get(nicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nic != null && nic.getLp() != null) {
                ports.add(nic.getLp().getModelKey());
            }
        }
        return ports;
    }

    //return the list of Paths between 2 entities
    public List<Path> getLogicalPath(ModelKey key1, ModelKey key2, Logger logger) throws Exception {
        // Unlike doGetPathElementKeys, this passes no property bag and takes its segments from
        // L3DomainRoutingService instead of building one end-to-end segment. It also builds
        // ComputeRouteReachability from the schema and session alone, and returns the raw Path
        // objects.
        try {
            List<Path> paths;
            // Only key1 is tested for an unknown IP; in that case an empty, mutable list is
            // returned.
            if (ModelUtils.isUnknownIp(key1)) {
                return new ArrayList<>();
            }

            ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(this.session.getConfigStore());
            DataModel dataModel;
            try {
                dataModel = DataModelFactory.createFromResources();
            } catch (Exception e) {
                logger.error("Error instantiating BaseComputeTopology", e);
                throw new RuntimeException(e);
            }
            SearchUtils searchUtils = new SearchUtils(dataModel, StoreProgramLibrary.schema, this.session.getConfigStore(), null, esClient, false);
            //Initialize the path computation classes
            PathEndpointV2 s = new PathEndpointV2(key1);
            PathEndpointV2 d = new PathEndpointV2(key2);
            Layer3DomainHelper l3DomainHelper = Layer3DomainHelper.getInstance(this.session.getConfigStore());
            EPSelectorFacade selectorContext = new EPSelectorFacade(this.session, null, new VMRouteSelector(),
                    new ModelGraph(this.session, StoreProgramLibrary.schema), l3DomainHelper,
                    new VMToVMTopologyUtils(), searchUtils,
                    PolicyManager.loadFromSystemProperties(this.session.getConfigStore()));
            EndpointStrategySelector strategySelector = new EndpointStrategySelector(selectorContext);
            EndpointValidator epValidator = new EndpointValidator(selectorContext);
            PathEndPointFactoryV2 factoryV2 = new PathEndPointFactoryV2(strategySelector,
                    epValidator, selectorContext);
            PathEndPointFactoryV2.SrcDestHolder srcDestHolder = factoryV2.selectEndPoints(s, d);
            NetworkEndpoint begin = srcDestHolder.getSrc();
            NetworkEndpoint end = srcDestHolder.getDest();
            L3DomainRoutingService l3DomainRoutingService = new L3DomainRoutingService(this.session, l3DomainHelper);
            // The route between the two chosen endpoints is split into segments by layer-3 domain,
            // and all of them go to computePath.
            List<RouteSegment> segments = l3DomainRoutingService.l3Segments(begin, end);

            //Compute the paths between 2 entities
            ComputeRouteReachability routeReachability = new ComputeRouteReachability(StoreProgramLibrary.schema, this.session);
            logger.info("Computing Path from {} to {}", begin, end);
            paths = routeReachability.computePath(begin, end, segments,
                ComputeVMToVMTopology.PathDirection.FORWARD, new ConcurrentHashMap<>(), searchUtils);
            return paths;
        } catch (PathComputationException ex) {
            // A path computation failure is logged with its stack and turns into an empty list.
            // Other exceptions propagate.
            CommonUtils.logException(logger, ex, "PathComputationException occurred");
            return new ArrayList<>();
        }
    }

    /**
     * Derives the anchor guid from the vNIC guid and maps it to an object id in the config store.
     * It then loads the anchor entity, converts its vNIC-to-physical-router path entities to UI
     * paths, and keeps each element whose object type is in objectTypes. A null reference gives an
     * empty set.
     */
    public Set<ModelKey> getVnicPathSwitchPorts(Reference vnicRef, List<ObjectType> objectTypes, Logger logger) throws Exception {

        Set<ModelKey> ports = new LinkedHashSet<>();
        if (null == vnicRef) {
            return ports;
        }
        String anchorGuid = PathUtils.getPathsAnchorGuid(vnicRef.getObjectGuid());
        logger.info("Getting paths for vnic {} anchor {}", vnicRef.getModelKey().getKey(), anchorGuid);

        int customerId = vnicRef.getModelKey().getCustomerId();
        // The object id lookup is scoped by the vNIC's customer id. A null id means no anchor is
        // stored, which is logged and yields an empty set.
        Long oid = this.session.getConfigStore().getObjectId(customerId, anchorGuid).get();
        if (oid != null) {
            // The anchor key combines the same customer id, the path-anchor object type number and
            // the looked-up object id.
            ModelKey anchorKey = ModelKey.create(customerId, ObjectType.PATHS_ANCHOR_ENTITY.getNumber(), oid);
            PathsAnchorEntity pathsAnchor = (PathsAnchorEntity) this.session.get(anchorKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            Iterable<PathsEntity> pathsEntities = this.modelPathUtils.getPaths(pathsAnchor, PathType.VNIC_TO_PHYSICAL_ROUTER_PATH);
            List<Path> paths = PathUtils.getUIPaths(pathsEntities);

            for (Path path : paths) {
                // The filter keeps the order of the path's elements. The numeric object type of
                // each key is converted with ObjectType.valueOf before it is compared with the
                // requested types.
                Iterable<ModelKey> it = Iterables.filter(PathUtils.pathToModelKeys(path), new Predicate<ModelKey>() {
                    @Override
                    public boolean apply(@Nullable ModelKey input) {
                        return objectTypes.contains(ObjectType.valueOf(input.getObjectType()));
                    }
                });
                for (ModelKey modelKey : it) {
                    ports.add(modelKey);
                }
            }
        } else {
            logger.error("No path anchor for {}", anchorGuid);
        }
        return ports;
    }

    /**
     * For a logical router of the edge-router subtype, walks router, router device, first
     * associated edge device, first VM server, and that VM's vNICs. It returns the vNICs whose nic
     * id matches the in and out router interfaces. Any other router gives a pair of nulls. A
     * missing hop fails checkNotNull with a NullPointerException, which getSwitchPortsFromPath
     * catches.
     */
    private Pair<Vnic, Vnic> processLogicalRouter(IEntity logicalRouterEntity, IEntity inRouterInterfaceEntity, IEntity outRouterInterfaceEntity)
            throws Exception {

        Vnic inVnic = null;
        Vnic outVnic = null;
        // Null subtypes are treated as not being an edge router.
        if (null != logicalRouterEntity.getSubTypesEnum() && logicalRouterEntity.getSubTypesEnum().contains(ObjectType.VMW_EDGE_ROUTER)) {
            RouterInterface inRouterInterface = (RouterInterface) inRouterInterfaceEntity;
            RouterInterface outRouterInterface = (RouterInterface) outRouterInterfaceEntity;

            LogicalRouter logicalRouter = (LogicalRouter) logicalRouterEntity;
            Preconditions.checkNotNull(logicalRouter.getRouterDevice());
            IEntity routerDeviceEntity = (IEntity) this.session.get(logicalRouter.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            Preconditions.checkNotNull(routerDeviceEntity);
            RouterDevice routerDevice = (RouterDevice) routerDeviceEntity;

            // get Edge Device
            EdgeDevice edgeDevice = null;
            // Only the first associated device whose object type is EDGE_DEVICE is used; later
            // ones are ignored.
            for (Reference deviceRef : routerDevice.getAssociatedDevices()) {
                if (ObjectType.EDGE_DEVICE.getNumber() == deviceRef.getModelKey().getObjectType()) {
                    IEntity edgeDeviceEntity = (IEntity) this.session.get(deviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    Preconditions.checkNotNull(edgeDeviceEntity);
                    edgeDevice = (EdgeDevice) edgeDeviceEntity;
                    break;
                }
            }
            Preconditions.checkNotNull(edgeDevice);

            // get Edge Virtual Machine
            VirtualMachineData vm = null;
            for (Reference serverRef : edgeDevice.getServers()) {
                if (ObjectType.VM.getNumber() == serverRef.getModelKey().getObjectType()) {
                    IEntity vmEntity = (IEntity) this.session.get(serverRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    Preconditions.checkNotNull(vmEntity);
                    vm = (VirtualMachineData) vmEntity;
                    break;
                }
            }
            Preconditions.checkNotNull(vm);

            // iterate over the vm vnics and pick the ones matching the in/out router interfaces
            for (Reference vnicRef : vm.getVnics()) {
                IEntity vnicEntity = (IEntity) this.session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                Preconditions.checkNotNull(vnicEntity);
                Vnic vnic = (Vnic) vnicEntity;
                if (vnicMatchesRouterInterface(vnic, inRouterInterface)) {
                    inVnic = vnic;
                } else if (vnicMatchesRouterInterface(vnic, outRouterInterface)) {
                    outVnic = vnic;
                }
                if (null != inVnic && null != outVnic) {
                    break;
                }
            }
        }
        return new ImmutablePair<>(inVnic, outVnic);
    }

    private boolean vnicMatchesRouterInterface(Vnic vnic, RouterInterface routerInterface) {
        // Returns false when either argument is null; otherwise the match is equality of nic ids.
        return null != routerInterface && null != vnic && vnic.getNicId().equals(routerInterface.getNicId());
    }

    //Given a Path and node types, gathers the switch ports along the path plus the nodes accepted by the predicate
    public Set<ModelKey> getSwitchPortsFromPath(Path path, List<ObjectType> objectTypes, Logger logger, Predicate<ModelKey> includeNodesPredicate) {
        try {
            List<IEntity> pathEntities = this.modelPathUtils.toEntityList(path);
            Set<ModelKey> pathSwitchPorts = new LinkedHashSet<>(); //use linkedHashSet for ordering
            // An index loop is used because a logical router needs its neighbours at i-1 and i+1.
            // For example, in [interface A, router R, interface B], R gets in=A and out=B, while a
            // router at index 0 gets in=null.
            for (int i = 0; i < pathEntities.size(); i++) {
                IEntity entity = pathEntities.get(i);
                if (ObjectType.VNIC.getNumber() == entity.getModelKey().getObjectType()) {
                    pathSwitchPorts.addAll(getVnicPathSwitchPorts(Reference.createCanonicalRef(entity), objectTypes, logger));
                } else if (entity.getModelKey().getObjectType() == ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE) {
                    pathSwitchPorts.addAll(getLPorts(entity.getModelKey()));
                } else if (ObjectType.LOGICAL_ROUTER.getNumber() == entity.getModelKey().getObjectType()) {
                    IEntity inRouterInterface = (i > 0 && pathEntities.get(i - 1) instanceof RouterInterface) ? pathEntities.get(i - 1) : null;
                    IEntity outRouterInterface = (i + 1 < pathEntities.size() && pathEntities.get(i + 1) instanceof RouterInterface) ? pathEntities.get(i + 1) : null;
                    Pair<Vnic, Vnic> inOutVnicPair = processLogicalRouter(entity, inRouterInterface, outRouterInterface);
                    if (null != inOutVnicPair.getLeft()) {
                        pathSwitchPorts.addAll(getVnicPathSwitchPorts(Reference.createCanonicalRef(inOutVnicPair.getLeft()), objectTypes, logger));
                    }
                    if (null != inOutVnicPair.getRight()) {
                        pathSwitchPorts.addAll(getVnicPathSwitchPorts(Reference.createCanonicalRef(inOutVnicPair.getRight()), objectTypes, logger));
                    }
                }
            }
            // After the expansions, appends the keys of path entities accepted by
            // includeNodesPredicate. They are gathered through an unordered set, so among
            // themselves they do not follow path order, but they all land after the expanded
            // ports. Keys already present are not added again.
            pathSwitchPorts.addAll(pathEntities.stream()
                    .filter(iEntity -> includeNodesPredicate.apply(iEntity.getModelKey()))
                    .map(IEntity::getModelKey)
                    .collect(Collectors.toSet()));
            return new LinkedHashSet<>(pathSwitchPorts);
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Error while fetching entities from path");
            return new HashSet<>();
        }
    }

    /**
     * Maps each model-key string to a list of IP strings. Only entities whose key passes the edge
     * check and whose bag holds an IpAddress value are included; all others are skipped. The same
     * key seen twice collects both IPs in one list, in input order.
     */
    public static MultivaluedMap<String, String> getPropertyBag(List<EntityKeyName> entities) {
        MultivaluedMap<String, String> propBag = new MultivaluedHashMap<>();
        for (EntityKeyName entityKeyName : entities) {
            if (!VelocloudModelUtils.isVelocloudEdge(new ModelKey(entityKeyName.getModelKey()))) {
                continue;
            }
            Object ip = entityKeyName.getPropertyBag().getProperty(IP_ADDRESS_KEY);
            if (ip == null) {
                continue;
            }
            propBag.putIfAbsent(entityKeyName.getModelKey(), new ArrayList<String>());
            // The property value is cast to String when it is added.
            propBag.get(entityKeyName.getModelKey()).add((String) ip);
        }
        return propBag;
    }

    /**
     * Creates a key name for s with a null second argument, then carries over oldKeyName's
     * property bag through setPropertyBag.
     */
    public static EntityKeyName getNewEntityKeyNameWithOldPropBag(EntityKeyName oldKeyName, String s) {
        EntityKeyName newEntityKeyName = new EntityKeyName(s, null);
        newEntityKeyName.setPropertyBag(oldKeyName.getPropertyBag());
        return newEntityKeyName;
    }

    /**
     * Creates a key name for mk, then sets each property of the entity's bag by name and value on
     * the new key name's own bag, one at a time.
     */
    public static EntityKeyName getEntityKeyNameWithEntityPropBag(IEntity entity, String mk) {
        EntityKeyName entityKeyName = new EntityKeyName(mk, null);
        for(PropertyValue prop : entity.getPropertyBag().getPropertyValues()) {
            entityKeyName.getPropertyBag().setProperty(prop.getName(), prop.getValue());
        }
        return entityKeyName;
    }
}
