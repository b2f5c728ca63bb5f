/*
 * Maps the load-balancer section of an NSX-V edge's features into generic load-balancer core
 * entities: a device, virtual servers, pools, pool members and service nodes. Each entity is
 * stored through the session. The process method is the entry point and sets customerId,
 * edgeDeviceReference and edgeId, which all the private helpers read, so it must run before any of
 * them. Virtual servers are built before pools because the first step fills a map from pool id to
 * virtual servers that the pool step then reads. Event messages and delete messages are appended
 * to one shared sdms list, which process returns.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDeviceEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.GLBMethod;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.GLBVSType;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.genericlb.core.LBCorePool;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.NSXVPool;
import com.pelvanix.model.vmware.nsx.v4_0.NSXVPoolMember;
import com.pelvanix.model.vmware.nsx.v4_0.NSXVVirtualServer;
import com.pelvanix.programs.utils.LBUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.exceptions.StorageException;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.session.exception.SessionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LBFunctionMapper {

    static private final Logger logger = LoggerFactory.getLogger(LBFunctionMapper.class);
    /**
     * Model string set on every virtual server, pool, pool member and service node built here.
     */
    public static final String NSX_V = "NSX-V";

    private final ISession session;
    private final SessionUtils sessionUtils;
    private final InventoryUtils inventoryUtils;

    private final DebugContext debugContext;
    /**
     * Created once in the constructor and never replaced. The helpers append LBUtils event
     * messages to it, deleteEntities appends delete messages, and process returns this same list
     * on every path.
     */
    private final List<SelfDescribingMessageDO> sdms;
    private final Layer3DomainHelper l3DomainHelper;

    /**
     * These three fields are assigned only in process and read by the helpers, including getVM,
     * which uses edgeDeviceReference to load the edge device.
     */
    private int customerId;
    private Reference edgeDeviceReference;
    private String edgeId;

    public LBFunctionMapper(ISession session, Layer3DomainHelper l3DomainHelper) {
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(l3DomainHelper, "Layer3DomainHelper");

        this.session = session;
        this.l3DomainHelper = l3DomainHelper;
        this.sessionUtils = new SessionUtils(session);
        this.inventoryUtils = new InventoryUtils(session);
        // Shared by most of the session.store calls below. The VS NIC store creates its own
        // context instead.
        this.debugContext = DebugContext.create(getClass().getName());
        this.sdms = Lists.newArrayList();
    }

    /**
     * Process all load balancing information for this logical router using the
     * Features object passed in and create LBCoreDevice objects along with its
     * children: LBCoreVirtualServer, LBCorePool, LBCorePoolMember, and LBCoreServiceNode.
     */
    public List<SelfDescribingMessageDO> process(final int customerId, @Nonnull final LogicalRouter logicalRouter,
                                                 @Nonnull final Map<Integer, RouterInterface> indexToRouterInterfaces,
                                                 final Features features, final String managerId, Reference edgeDeviceRef) throws SessionException, StorageException {
        Preconditions.checkNotNull(logicalRouter, "LogicalRouter");
        this.customerId = customerId;
        edgeDeviceReference = edgeDeviceRef;
        logger.debug("Edge Device ref is {}", edgeDeviceRef.getModelKey());

        // get edgeId from the edge device reference
        edgeId = edgeDeviceRef.getObjectGuid().split("]-\\[")[1].replace("]", "");
        // edgeId is the second bracketed part of an edge guid shaped like [first]-[second]. For
        // "[m1]-[edge-7]", splitting on "]-[" gives "[m1" and "edge-7]", and dropping "]" leaves
        // "edge-7". A guid without that separator makes index 1 throw. edgeId then feeds every
        // child guid.
        logger.info("EdgeId is: {}", edgeId);
        // Returns before any device is loaded, so when load balancing is disabled no entities are
        // written and no delete messages are produced.
        if(!features.getLoadBalancer().isEnabled()) {
            logger.info("Edge {} does not have load balancing enabled.", edgeDeviceRef);
            return sdms;
        }

        // createLBDevice catches every exception and returns null instead, so this check is the
        // only signal that device setup failed.
        LBCoreDevice lbCoreDevice = createLBDevice(logicalRouter, managerId);
        if(null == lbCoreDevice) {
            logger.error("Failed to create LBCore Device for logical router {}", logicalRouter.getObjectGuid());
            return sdms;
        }

        // These are the child refs the loaded device already holds from earlier runs, read before
        // the helpers add new refs. deleteEntities later compares them with the freshly built
        // lists.
        Set<Reference> oldLBCoreVirtualServerRefs = lbCoreDevice.getVirtualServers();
        Set<Reference> oldLBCorePoolListRefs = lbCoreDevice.getPools();
        Set<Reference> oldLBCoreServiceNodeRefs = lbCoreDevice.getServiceNodes();

        // Keyed by each virtual server's default pool id. createLBVirtualServers fills it, and
        // createLBPools reads it to link pools and virtual servers both ways, so the two calls
        // must keep this order.
        Map<String, Set<LBCoreVirtualServer>> poolIdToVSMap = new HashMap<>();
        List<LBCoreVirtualServer> lbCoreVirtualServers = createLBVirtualServers(logicalRouter, features, managerId, lbCoreDevice, poolIdToVSMap);
        Pair<List<LBCorePool>, List<LBCoreServiceNode>> lbCorePoolServiceNodeList = createLBPools(logicalRouter, features, managerId, lbCoreDevice, poolIdToVSMap);

        // The device is stored again here, after the helpers have added virtual server, pool and
        // service node refs to it in memory.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCoreDevice, debugContext);

        // delete old entities.
        deleteEntities(oldLBCoreVirtualServerRefs, lbCoreVirtualServers);
        // Pools are compared with the left list of the pair and service nodes with the right list,
        // the same way virtual servers were compared just above.
        deleteEntities(oldLBCorePoolListRefs, lbCorePoolServiceNodeList.getLeft());
        deleteEntities(oldLBCoreServiceNodeRefs, lbCorePoolServiceNodeList.getRight());

        return sdms;
    }


    /**
     * Loads the device with this guid or creates it, overwrites its descriptive fields from the
     * logical router and stores it. The guid is built from the router vendor id, edgeId and
     * managerId, so repeated runs with the same inputs reuse one device. Any exception is logged
     * and turned into null.
     */
    private LBCoreDevice createLBDevice(LogicalRouter logicalRouter, String managerId) {
        try {
            String lbCoreDeviceGuid = GuidUtils.getLBDeviceGUID(logicalRouter.getVendorId(), edgeId, managerId);
            logger.info("Creating LBDevice using guid {}", lbCoreDeviceGuid);

            LBCoreDevice lbCoreDevice = (LBCoreDevice) sessionUtils.getOrCreateObject(customerId,
                    lbCoreDeviceGuid, ObjectType.LB_DEVICE, BaseCoreEntity.PropertyName._canonical.name());
            lbCoreDevice.setManager(logicalRouter.getManager());
            lbCoreDevice.setName(logicalRouter.getName() + "-LoadBalancer-Device");
            lbCoreDevice.setObjectGuid(lbCoreDeviceGuid);
            lbCoreDevice.setVendorId(logicalRouter.getVendorId() + "-LoadBalancer-Device");
            lbCoreDevice.setVendor(VendorType.getNormalizedVendorName("vmware"));
            lbCoreDevice.setLogicalRouterRef(Reference.createCanonicalRef(logicalRouter));

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCoreDevice, debugContext);

            return lbCoreDevice;
        } catch (Exception e) {
            logger.error("exception in LBFunctionMapper", e);
        }
        return null;
    }

    /**
     * Builds one virtual server and its VS NIC for each NSX virtual server. Each server has its
     * own try, so a failure is logged and the loop moves on. A server is added to the returned
     * list partway through, so one that fails after that point still counts as current in
     * deleteEntities.
     */
    private List<LBCoreVirtualServer> createLBVirtualServers(LogicalRouter logicalRouter, Features features,
                                                             String managerId, LBCoreDevice lbCoreDevice, Map<String, Set<LBCoreVirtualServer>> poolIdToVSMap) {
        List<LBCoreVirtualServer> lbCoreVirtualServerList = new ArrayList<>();
        for(NSXVVirtualServer virtualServer: features.getLoadBalancer().getVirtualServer()) {
            try {
                // The guid comes from the entity type, edgeId and the NSX virtual server id,
                // scoped by managerId. The same server therefore maps to the same stored object on
                // every run.
                String vsGuid = new GenericGuid(GuidUtils.getNSXVLBEntityId(ObjectType.VIRTUAL_SERVER, edgeId,
                        virtualServer.getVirtualServerId()),
                        managerId).getGuid();

                logger.info("Creating virtual server for guid {}", vsGuid);
                final LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer) sessionUtils
                        .getOrCreateObject(customerId, vsGuid, ObjectType.VIRTUAL_SERVER, BaseCoreEntity.PropertyName._canonical.name());

                // Using 0.0.0.0 as source ip
                IpAddress sourceIP = IpAddress.create("0.0.0.0", 0);
                lbCoreVirtualServer.setSourceIP(sourceIP);

                //Virtual server IP address
                IpAddress destIP = IpAddress.create(virtualServer.getIpAddress(), 32);
                // The destination is the server's own address as a single-host /32 prefix.
                lbCoreVirtualServer.setDestIP(destIP);

                // name of the virtual server
                lbCoreVirtualServer.setName(virtualServer.getName());

                // id of the virtual server
                lbCoreVirtualServer.setVendorId(virtualServer.getVirtualServerId());

                lbCoreVirtualServer.setLbType(GLBVSType.getType(virtualServer.getProtocol()));
                lbCoreVirtualServer.setVendor(VendorType.getNormalizedVendorName("vmware"));
                lbCoreVirtualServer.setModel(NSX_V);

                // Only the text "true", in any letter case, enables the server. Any other value,
                // including null, gives DISABLED.
                if("true".equalsIgnoreCase(virtualServer.getEnabled()))
                    lbCoreVirtualServer.setState(GLBSEPState.ENABLED);
                else
                    lbCoreVirtualServer.setState(GLBSEPState.DISABLED);

                lbCoreVirtualServer.setLbDevice(Reference.createCanonicalRef(lbCoreDevice));

                lbCoreVirtualServer.setManager(logicalRouter.getManager());
                lbCoreVirtualServer.setLbDeviceType(GLBDeviceType.NSXV);

                lbCoreVirtualServer.setServicePort(virtualServer.getPort());

                lbCoreVirtualServer.setConnectionLimit(virtualServer.getConnectionLimit());

                lbCoreVirtualServerList.add(lbCoreVirtualServer);

                // The down-event check runs on the in-memory server, before it is stored.
                ModelKey lbCoreVirtualServerMK = sessionUtils.getOrCreateModelKey(customerId, vsGuid, ObjectType.VIRTUAL_SERVER);
                sdms.addAll(LBUtils.generateEventIfVirtualServerIsDown(lbCoreVirtualServer, lbCoreVirtualServerMK, System.currentTimeMillis()));

                // Groups virtual servers by default pool id. For example, two servers with default
                // pool "pool-1" end up in one set under that key. A null pool id is also a valid
                // HashMap key.
                if(!poolIdToVSMap.containsKey(virtualServer.getDefaultPoolId())) {
                    poolIdToVSMap.put(virtualServer.getDefaultPoolId(), new HashSet<>());
                }

                poolIdToVSMap.get(virtualServer.getDefaultPoolId()).add(lbCoreVirtualServer);
                // This ref is only added to the device in memory. process persists the device
                // afterwards.
                lbCoreDevice.addVirtualServer(sessionUtils.createRef(customerId, lbCoreVirtualServer.getObjectGuid(), ObjectType.VIRTUAL_SERVER));

                // Creating VS NIC for this virtual server
                String vsnicGuid = new GenericGuid("VSNIC-" + edgeId + "-" + virtualServer.getVirtualServerId(), logicalRouter.getObjectGuid()).getGuid();
                // The NIC guid is scoped by the logical router guid rather than managerId. For
                // edgeId "edge-7" and server id "virtualServer-3", the id part is
                // "VSNIC-edge-7-virtualServer-3".
                logger.info("Creating vsnic for guid {}", vsnicGuid);
                final VirtualServerNIC vsNic = (VirtualServerNIC) sessionUtils.getOrCreateObject(customerId, vsnicGuid, ObjectType.VS_NIC, BaseCoreEntity.PropertyName._canonical.name());
                vsNic.addIpAddress(destIP);

                //Set VSNIC's sub-types
                Set<Integer> subtypeslist = new HashSet<>();
                // The NIC's subtype set is replaced with a new set holding only the VS_NIC type
                // number.
                subtypeslist.add(ObjectType.VS_NIC.getNumber());
                vsNic.setSubTypes(subtypeslist);

                // The server is stored only after it holds its NIC ref. createLBPools stores it
                // again once its pool ref is set.
                lbCoreVirtualServer.setVsNic(sessionUtils.createRef(customerId, vsNic.getObjectGuid(), ObjectType.VS_NIC));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCoreVirtualServer, debugContext);

                // The back-reference from the NIC to the server is set after the server is stored,
                // then the NIC is stored.
                vsNic.setVsRef(Reference.createCanonicalRef(lbCoreVirtualServer));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vsNic, 
                        DebugContext.create(getClass().getCanonicalName()));

            } catch (Exception e) {
                logger.error("failed in creating virtual server {}", virtualServer.getName(), e);
            }
        }
        return lbCoreVirtualServerList;
    }


    /**
     * Builds pools, and for each pool its members and their service nodes. It returns the stored
     * pools and service nodes as a pair for deleteEntities. An outer try per pool and an inner try
     * per member keep one failure from stopping the rest.
     */
    private Pair<List<LBCorePool>, List<LBCoreServiceNode>> createLBPools(LogicalRouter logicalRouter, Features features,
                                                                          String managerId, LBCoreDevice lbCoreDevice,
                                                                          Map<String, Set<LBCoreVirtualServer>> poolIdToVSMap) {
        List<LBCorePool> lbCorePoolList = new ArrayList<>();
        List<LBCoreServiceNode> lbServiceNodeList = new ArrayList<>();
        // A single device ref is built once and reused by every pool, member and service node.
        final Reference lbDeviceReference = Reference.createCanonicalRef(lbCoreDevice);

        for(NSXVPool pool: features.getLoadBalancer().getPool()) {
            try {
                String poolGuid = new GenericGuid(GuidUtils.getNSXVLBEntityId(ObjectType.POOL, edgeId, pool.getPoolId()),
                        managerId).getGuid();

                logger.info("Creating pool for guid {}", poolGuid);
                LBCorePool lbCorePool = (LBCorePool) sessionUtils.getOrCreateObject(customerId, poolGuid, ObjectType.POOL, BaseCoreEntity.PropertyName._canonical.name());

                // The NSX algorithm string is mapped to a generic method by GLBMethod.getType.
                lbCorePool.setLbMethod(GLBMethod.getType(pool.getAlgorithm()));

                lbCorePool.setLbDevice(lbDeviceReference);

                lbCorePool.setName(pool.getName());
                lbCorePool.setManager(logicalRouter.getManager());

                lbCorePool.setVendorId(pool.getPoolId());
                lbCorePool.setVendor(VendorType.getNormalizedVendorName("vmware"));
                lbCorePool.setModel(NSX_V);

                // Links the pool to every virtual server whose default pool id matches this pool's
                // id. When none match, the virtual server set is left as it was loaded.
                if(null != poolIdToVSMap.get(pool.getPoolId()))
                    lbCorePool.setVirtServers(poolIdToVSMap.get(pool.getPoolId()).stream().map(x -> Reference.createCanonicalRef(x)).collect(Collectors.toSet()));

                // Generate Event if an LBCorePool has no LBCorePoolMembers
                ModelKey lbCorePoolMK = sessionUtils.getOrCreateModelKey(customerId, poolGuid, ObjectType.POOL);
                // The empty-pool check looks at the NSX member list, before any members are
                // filtered or created below.
                sdms.addAll(LBUtils.generateEventIfPoolIsEmpty(lbCorePool, lbCorePoolMK, NullOrEmpty.isTrue(pool.getMember()), System.currentTimeMillis()));

                // This first store happens before members are processed. The pool is stored again
                // at the end of the loop body once member refs are added.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCorePool, debugContext);

                Reference poolReference = Reference.createCanonicalRef(lbCorePool);
                lbCorePoolList.add(lbCorePool);
                lbCoreDevice.addPool(poolReference);

                // Each matching virtual server gets this pool's ref and is stored a second time.
                if(null != poolIdToVSMap.get(pool.getPoolId())) {
                    for(LBCoreVirtualServer virtualServer : poolIdToVSMap.get(pool.getPoolId())) {
                        virtualServer.setPool(poolReference);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), virtualServer, debugContext);
                    }
                }

                // Each member has its own try, so a member that throws is logged and left out of
                // the pool, the device and the returned lists.
                for(NSXVPoolMember nsxvPoolMember : pool.getMember()) {
                    try {
                        // The member id and pool id are combined through
                        // VMwareModelUtils.getObjectGuid. The service node guid below is built
                        // from the same pair, but with the SERVICE_NODE type.
                        String poolMemberGuid = new GenericGuid(GuidUtils.getNSXVLBEntityId(ObjectType.POOL_MEMBERS, edgeId,
                                VMwareModelUtils.getObjectGuid(nsxvPoolMember.getMemberId(), pool.getPoolId())),
                                managerId).getGuid();

                        logger.info("creating pool member with guid {}", poolMemberGuid);

                        // A member is skipped when it has neither a grouping object id nor an IP
                        // address. It is also skipped when the grouping object id is set but does
                        // not contain "vm-". A member with only an IP address goes on to the IP
                        // lookup in getVM.
                        if(NullOrEmpty.isTrue(nsxvPoolMember.getGroupingObjectId()) && NullOrEmpty.isTrue(nsxvPoolMember.getIpAddress())) {
                            logger.info("Grouping Object id or ipAddress are not available for {}, so we dont support it at the moment",
                                    nsxvPoolMember.getName());
                            continue;
                        }

                        // For now if grouping object is not null it must be a vm or else we dont support it right now.
                        if(NullOrEmpty.isFalse(nsxvPoolMember.getGroupingObjectId()) && !nsxvPoolMember.getGroupingObjectId().contains("vm-")) {
                            logger.error("Currently we support only VMs as pool members. Pool member {} uses {} which is not supported",
                                    nsxvPoolMember.getName(), nsxvPoolMember.getGroupingObjectId().split("-")[0]);
                            continue;
                        }

                        LBCorePoolMember lbCorePoolMember = (LBCorePoolMember) sessionUtils.getOrCreateObject(customerId, poolMemberGuid,
                                ObjectType.POOL_MEMBERS, BaseCoreEntity.PropertyName._canonical.name());

                        lbCorePoolMember.setName(nsxvPoolMember.getName());
                        lbCorePoolMember.setServicePort(nsxvPoolMember.getPort());

                        lbCorePoolMember.setVendorId(nsxvPoolMember.getMemberId());
                        // The NSX condition string sets the member state, and the service node
                        // below takes the same mapped state.
                        lbCorePoolMember.setState(GLBSEPState.getType(nsxvPoolMember.getCondition()));
                        lbCorePoolMember.setLbDevice(lbDeviceReference);
                        lbCorePoolMember.setLbPool(poolReference);
                        lbCorePoolMember.setConnectionLimit(nsxvPoolMember.getMaxConn());

                        lbCorePoolMember.setManager(logicalRouter.getManager());

                        lbCorePoolMember.setVendor(VendorType.getNormalizedVendorName("vmware"));
                        lbCorePoolMember.setModel(NSX_V);

                        // The model key is set on the member before the down-event check, which
                        // receives the key both on the member and as an argument.
                        ModelKey lbCorePoolMemberMK = sessionUtils.getOrCreateModelKey(customerId, poolMemberGuid, ObjectType.POOL_MEMBERS);
                        lbCorePoolMember.setModelKey(lbCorePoolMemberMK);
                        sdms.addAll(LBUtils.generateEventIfPoolMemberIsDown(lbCorePoolMember, lbCorePoolMemberMK, session, System.currentTimeMillis()));

                        String serviceNodeGuid = new GenericGuid(GuidUtils.getNSXVLBEntityId(ObjectType.SERVICE_NODE, edgeId,
                                VMwareModelUtils.getObjectGuid(nsxvPoolMember.getMemberId(), pool.getPoolId())),
                                managerId).getGuid();
                        logger.info("creating service node with guid {}", serviceNodeGuid);
                        LBCoreServiceNode lbCoreServiceNode = (LBCoreServiceNode) sessionUtils.getOrCreateObject(customerId, serviceNodeGuid,
                                ObjectType.SERVICE_NODE, BaseCoreEntity.PropertyName._canonical.name());

                        lbCoreServiceNode.setName("ServiceNode-" + nsxvPoolMember.getName());
                        lbCoreServiceNode.setState(GLBSEPState.getType(nsxvPoolMember.getCondition()));
                        lbCoreServiceNode.setManager(logicalRouter.getManager());
                        lbCoreServiceNode.setVendorId("ServiceNode-" + nsxvPoolMember.getMemberId());
                        lbCoreServiceNode.setLbDevice(lbDeviceReference);
                        lbCoreServiceNode.setVendor(VendorType.getNormalizedVendorName("vmware"));
                        lbCoreServiceNode.setModel(NSX_V);

                        // getVM returns null when no single VM can be resolved. The null branch
                        // below handles that by raising the VM-down event instead of linking.
                        VirtualMachineData virtualMachineData = getVM(nsxvPoolMember);

                        if(null != virtualMachineData) {

                            // When this service node already points to a VM whose model key
                            // differs, compared as strings ignoring case, the node's ref is
                            // removed from the old VM and the old VM is stored. That VM then no
                            // longer lists a node that has moved.
                            if(lbCoreServiceNode.getVmRef() != null &&
                                    !lbCoreServiceNode.getVmRef().getModelKey().toString().equalsIgnoreCase(virtualMachineData.getModelKey().toString())) {
                                logger.info("Service node is now using a different vm, so remove this service node reference from old vm {}",
                                        lbCoreServiceNode.getVmRef().getModelKey());
                                VirtualMachineData oldVM = (VirtualMachineData) sessionUtils.get(customerId,
                                        lbCoreServiceNode.getVmRef().getObjectGuid(), ObjectType.VM, BaseCoreEntity.PropertyName._canonical.name()).get();

                                if(oldVM != null) {
                                    Set<Reference> oldrefs = oldVM.getLbServiceNodes();
                                    oldrefs.remove(sessionUtils.createRef(customerId, lbCoreServiceNode.getObjectGuid(), ObjectType.SERVICE_NODE));

                                    logger.info("Removed reference {} from vm {}, new reference set is {}", lbCoreServiceNode.getObjectGuid(),
                                            oldVM.getObjectGuid(), oldrefs);
                                    oldVM.setLbServiceNodes(oldrefs);
                                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), oldVM, debugContext);
                                } else {
                                    logger.info("Failed to find old vm for ref {}", lbCoreServiceNode.getVmRef());
                                }
                            }

                            logger.info("Setting vmref in service node and vice versa for {} and {}", virtualMachineData.getObjectGuid(),
                                    lbCoreServiceNode.getObjectGuid());
                            // The link is made both ways: the node refers to the VM, and the VM
                            // gains the node's ref and is stored.
                            lbCoreServiceNode.setVmRef(Reference.createCanonicalRef(virtualMachineData));

                            virtualMachineData.addLbServiceNode(sessionUtils.createRef(customerId, lbCoreServiceNode.getObjectGuid(), ObjectType.SERVICE_NODE));
                            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), virtualMachineData, debugContext);
                        } else {
                            logger.error("Unable to find VM from ip {} or from groupingObjectId {}, skipping setting the reference in service node",
                                    nsxvPoolMember.getIpAddress(), nsxvPoolMember.getGroupingObjectId());
                            // With no VM found, the VM-down event is generated for a set holding
                            // only this member's ref.
                            Reference poolMemberRef = Reference.createCanonicalRef(lbCorePoolMember);
                            Set<Reference> poolMemberRefSet = new HashSet<>();
                            poolMemberRefSet.add(poolMemberRef);
                            ModelKey lbCoreServiceNodeMK = sessionUtils.getModelKey(customerId, serviceNodeGuid, ObjectType.SERVICE_NODE);
                            sdms.addAll(LBUtils.generateEventIfVMIsDown(lbCoreServiceNode, lbCoreServiceNodeMK,
                                    poolMemberRefSet, session, System.currentTimeMillis()));
                        }

                        // This check runs in both branches. It passes the node's members as
                        // loaded, before the current member is added on the line below.
                        ModelKey lbCoreServiceNodeMK = sessionUtils.getModelKey(customerId, serviceNodeGuid, ObjectType.SERVICE_NODE);
                        sdms.addAll(LBUtils.generateEventIfVMIsDown(lbCoreServiceNode, lbCoreServiceNodeMK,
                                lbCoreServiceNode.getMembers(), session, System.currentTimeMillis()));
                        lbCoreServiceNode.addMember(sessionUtils.createRef(customerId, lbCorePoolMember.getObjectGuid(), ObjectType.POOL_MEMBERS));

                        // Order of steps: the node is stored with its new member, then the member
                        // is stored with its node ref. After that, the node and the member are
                        // added to the device, the returned list and the pool in memory.
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCoreServiceNode, debugContext);

                        lbCorePoolMember.setLbServiceNode(Reference.createCanonicalRef(lbCoreServiceNode));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCorePoolMember, debugContext);

                        lbCoreDevice.addServiceNode(Reference.createCanonicalRef(lbCoreServiceNode));
                        lbServiceNodeList.add(lbCoreServiceNode);

                        lbCorePool.addPoolMember(Reference.createCanonicalRef(lbCorePoolMember));
                    } catch (Exception pmException) {
                        logger.error("Exception while creating pool member for {}", nsxvPoolMember.getName(), pmException);
                    }
                }

                // The pool-down check runs over the member refs gathered in this pass. The pool is
                // then stored a second time so those refs are persisted.
                sdms.addAll(LBUtils.generateEventIfPoolIsDown(lbCorePool, lbCorePool.getPoolMembers(), lbCorePoolMK, sessionUtils, System.currentTimeMillis()));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), lbCorePool, debugContext);
            } catch(Exception e) {
                logger.error("Failed to create pool", e);
            }
        }

        // Pools whose own setup threw are left out of the left list. Members that were skipped or
        // threw add nothing to the right list.
        return Pair.of(lbCorePoolList, lbServiceNodeList);
    }

    /**
     * Matches entities by model key. For each old ref whose key is not among the new entities, a
     * delete message tagged "L3GraphTrigger" is appended to sdms. For example, old refs A, B, C
     * against new entities A, C produce one delete, for B. An empty new list deletes every old
     * ref.
     */
    private void deleteEntities(Set<Reference> oldEntitiesRefs, List<? extends BaseDeviceEntity> newEntities) {

        Set<ModelKey> newEntitiesMK = newEntities.stream().map(x -> x.getModelKey()).collect(Collectors.toSet());

        for(Reference entityRef : oldEntitiesRefs) {
            if(!newEntitiesMK.contains(entityRef.getModelKey())) {
                sdms.add(inventoryUtils.generateDeleteSDM(entityRef.getModelKey(), getClass().getName(), "L3GraphTrigger"));
                logger.info("Deleting Entity mk {}", entityRef.getModelKey());
            }
        }
    }


    /**
     * Fetch the corresponding vm either using grouping object id or ipaddress in that order.
     */
    private VirtualMachineData getVM(NSXVPoolMember nsxvPoolMember) throws Exception {

        // A non-empty grouping object id takes priority. When it is set, the IP address is never
        // consulted, even if that lookup returns null.
        String groupingObjectId = nsxvPoolMember.getGroupingObjectId();

        if(NullOrEmpty.isFalse(groupingObjectId)) {
            // Loads the edge device with the reference saved by process. Its active device
            // supplies the guid prefix for the VM.
            EdgeDevice edgeDevice = (EdgeDevice) sessionUtils.get(customerId, edgeDeviceReference.getObjectGuid(), ObjectType.EDGE_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();

            if(edgeDevice != null && edgeDevice.getActiveDevice() != null) {
                // Takes the first bracketed part of the active device guid. For "[m1]-[x]",
                // splitting gives "[m1", and removing "[" leaves "m1". The VM guid is the grouping
                // object id scoped by that prefix.
                String prefix = edgeDevice.getActiveDevice().getObjectGuid().split("]-\\[")[0].replace("[", "");

                String vmGuid = new GenericGuid(groupingObjectId, prefix).getGuid();
                Reference vmRef = sessionUtils.createRef(customerId, vmGuid, ObjectType.VM);
                logger.info("Fetching the vm using the groupingObjectId {} and vm guid {},", groupingObjectId, vmGuid);
                return (VirtualMachineData) session.get(vmRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            } else {
                logger.warn("Can't find the vm for the corresponding grouping object id {} due to the edge device {} or edgeDevice.getActiveDevice() is null ",
                        groupingObjectId, edgeDeviceReference.getObjectGuid());
            }
            // Returns null when the edge device or its active device is missing.
            return null;
        }

        // Falls back to the IP address only when there is no grouping object id.
        String ipAddress = nsxvPoolMember.getIpAddress();

        List<ModelKey> vmMks = ProgramUtils.getVMByIp(customerId, session.getConfigStore(), ipAddress,
                session.getSessionInitTime(), new HashMap<>(), true);

        // No matching model key gives null, and more than one is treated as ambiguous and also
        // gives null. Only exactly one match is fetched and returned.
        if(NullOrEmpty.isTrue(vmMks)) {
            logger.warn("Can't find vm modelkeys for the corresponding ipAddress {}", ipAddress);
            return null;
        } else if(vmMks.size() != 1) {
            logger.error("Can't determine the VM from the list of VM model keys found - {}", vmMks.stream().map(ModelKey::getKey).collect(Collectors.joining(",")));
            return null;
        } else {
            logger.info("Fetching the vm using the ipAddress {} and vm modelkey {},", ipAddress, vmMks.get(0));
            return (VirtualMachineData) session.get(vmMks.get(0), BaseCoreEntity.PropertyName._canonical.name()).get();
        }
    }
}
