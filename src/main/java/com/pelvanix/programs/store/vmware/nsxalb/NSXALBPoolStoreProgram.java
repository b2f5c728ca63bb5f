/*
 * Maps one NSX ALB pool record, held as JSON in the vendor object, onto a stored server pool, with
 * a pool member and a service node for each listed server. transform parses the JSON, gets or
 * creates the pool, fills its fields with fallbacks, then walks the servers array through
 * getPoolMember. Members and nodes go into the result list before the pool. When a server address
 * matches exactly one VM, reference updates for that VM, and for any VM the node pointed to
 * before, are appended to sdms. A failure on one server drops only that member, while any other
 * failure aborts the transform.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.nsxalb.NSXALBPoolMember;
import com.pelvanix.model.core.nsxalb.NSXALBServerPool;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBAlgorithm;
import com.pelvanix.model.vmware.nsxalb.NSXALBAlgorithmHash;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class NSXALBPoolStoreProgram extends BaseNSXALBStoreConfigProgram {
    /**
     * Written into the model field of every pool member and service node created here.
     */
    public static final String NSX_ALB = "NSX ALB";

    /**
     * Field name on the VM that the reference updates built in addEntityToServiceNode target.
     */
    public static final String LB_SVC_NODE_KEY = "lbServiceNodes";

    /**
     * Prefixed to both the guid input and the vendor id of each member; service nodes use a
     * separate prefix built from the same address and pool.
     */
    public static final String POOL_MEMBER_PREFIX = "PoolMember-";

    /**
     * Returns the members and service nodes followed by the pool. sdms is handed to the tenant and
     * cloud lookups and also collects the VM reference updates made while walking members.
     */
    @Override
    protected List<IEntity> transform(final BaseCoreEntity newObj, final int customerId,
            final List<SelfDescribingMessageDO> sdms) {
        final List<IEntity> ret = new ArrayList<>();
        final BaseEntity baseEntity = newObj.getVendorObject();

        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);

        try {
            final JsonParser parser = new JsonParser();
            final JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            // Only the hostname part of the manager id goes into the guids built here and for
            // members and nodes.
            final String managerId = CommonUtils.extractHostname(baseEntity.getManagerId());

            final String guid = VMwareModelUtils.getObjectGuid(baseEntity.getEntityId(), managerId);
            // The pool is keyed by a guid derived from entity id and manager hostname, unlike the
            // SE group program, which uses newObj's own guid.
            final NSXALBServerPool pool = (NSXALBServerPool) sessionUtils.getOrCreateObject(customerId, guid,
                    ObjectType.NSX_ALB_POOL, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            // The tenant and cloud lookups below read the pool's model key and vendor id, so they
            // come after this call.
            setBaseProperties(pool, obj, customerId, newObj, ObjectType.NSX_ALB_POOL);

            pool.setVendor(VendorType.getNormalizedVendorName("vmware"));
            pool.setTenantRef(getTenantRef(obj, customerId, managerId, pool.getModelKey().getKey(), pool.getVendorId(), sdms));
            pool.setCloudRef(getCloudRef(obj, customerId, managerId, pool.getModelKey().getKey(), pool.getVendorId(), sdms));

            // Members are built after the tenant and cloud refs are set because each member copies
            // those refs from the pool; members and their nodes are appended to ret here.
            Set<Reference> poolMembers = getPoolRefsForMembersOrGroups(pool, obj, managerId, customerId, sdms, ret);
            pool.setPoolMembers(poolMembers);

            String algorithm = CommonUtils.getAsString(obj, "lb_algorithm");
            // A missing or empty lb_algorithm falls back to least connections, and a missing or
            // empty hash algorithm falls back to consistent hash on source IP address.
            if (NullOrEmpty.isTrue(algorithm)) {
                algorithm = NSXALBAlgorithm.LB_ALGORITHM_LEAST_CONNECTIONS.name();
            }
            pool.setLbAlgorithm(NSXALBAlgorithm.getMethod(algorithm));

            String hashAlgorithm = CommonUtils.getAsString(obj, "lb_algorithm_hash");
            if (NullOrEmpty.isTrue(hashAlgorithm)) {
                hashAlgorithm = NSXALBAlgorithmHash.LB_ALGORITHM_CONSISTENT_HASH_SOURCE_IP_ADDRESS.name();
            }
            pool.setLbHashAlgorithm(NSXALBAlgorithmHash.getAlgorithm(hashAlgorithm));

            // Absent fields give 0 connections per server, enabled true and default port 80.
            pool.setMaxConnsPerServer(CommonUtils.getAsInt(obj, "max_concurrent_connections_per_server", 0));
            pool.setEnable(CommonUtils.getAsBoolean(obj, "enabled", true));
            pool.setDefaultServerPort(CommonUtils.getAsInt(obj, "default_server_port", 80));

            // Operation status is only set when runtime data is present.
            JsonObject runtimeObject = getRuntimeObject(baseEntity);
            if (runtimeObject != null) {
                pool.setOperationStatus(getOperationStatus(runtimeObject));
            }

            // The pool is appended last, after every member and node added while walking servers.
            ret.add(pool);
        } catch (Exception e) {
            logger.error("Error in mapping nsx alb pool entity", e);
            // Rethrown unchecked, so a bad pool fails the whole transform instead of returning a
            // partial list.
            throw Throwables.propagate(e);
        }

        return ret;
    }

    /**
     * Builds the pool's member refs from the servers array, and a missing array yields an empty
     * set. A server without an ip object is skipped with a warning, and one whose member creation
     * returns null adds nothing. The port takes no part in the member guid, so two servers at the
     * same address with ports 80 and 8080 resolve to the same member guid, and the later server's
     * port is the one set on it.
     */
    private Set<Reference> getPoolRefsForMembersOrGroups(final NSXALBServerPool lbCorePool, JsonObject poolJson,
            final String managerId, int customerId, final List<SelfDescribingMessageDO> sdms, final List<IEntity> ret) {
        JsonArray memberArray = poolJson.getAsJsonArray("servers");
        Set<Reference> poolMembers = new HashSet<>();

        for (JsonElement je : CollectionUtils.emptyIfNull(memberArray)) {
            JsonObject poolMemberJson = je.getAsJsonObject();
            JsonObject ipJsonObj = CommonUtils.getJsonObject(poolMemberJson, "ip");
            if (ipJsonObj == null) {
                logger.warn("Unable to determine the pool member for the corresponding pool {}" +
                        "as ip object is null", lbCorePool.getModelKey());
                continue;
            }

            String ipAddress = CommonUtils.getAsString(ipJsonObj, "addr");

            int port = CommonUtils.getAsInt(poolMemberJson, "port");
            Reference pmRef = getPoolMember(managerId, customerId, port, ipAddress, lbCorePool, sdms, ret, poolMemberJson);
            if (pmRef != null) {
                poolMembers.add(pmRef);
            }
        }
        return poolMembers;
    }


    /**
     * Creates or refreshes the member and service node for one server and links them both ways.
     * The name is the matched VM's name when the address resolves to exactly one VM, otherwise the
     * server's hostname field. Returns null when the address is empty or any step throws, so the
     * pool is still stored without this member.
     */
    private Reference getPoolMember(final String managerId, int customerId, int port, String ipAddress, final NSXALBServerPool lbCorePool, final List<SelfDescribingMessageDO> sdms, final List<IEntity> entitiesToStore, final JsonObject poolMemberJson) {

        try {
            if (NullOrEmpty.isTrue(ipAddress)) {
                logger.warn("Unable to determine the pool member for the corresponding pool {}" +
                        "as addr object is null", lbCorePool.getModelKey());
                return null;
            }

            ModelKey modelKey = getVMByIP(customerId, ipAddress);
            VirtualMachineData entity = null;
            String memberName = CommonUtils.getAsString(poolMemberJson, "hostname");
            if (modelKey != null) {
                // Reached only for a single VM match, since getVMByIP returns null for zero or
                // several matches.
                entity = (VirtualMachineData) session.get(modelKey,
                        com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
                memberName = entity.getName();
            }
            // A null or false value leaves the service node DISABLED.
            Boolean adminState = CommonUtils.getAsBoolean(poolMemberJson, "enabled");

            final LBCorePoolMember lbCorePoolMember = getOrCreateLBPoolMember(ipAddress, memberName, managerId, customerId, port, lbCorePool, poolMemberJson);
            final LBCoreServiceNode lbCoreServiceNode = getOrCreateServiceNode(ipAddress, memberName, managerId, customerId, adminState, lbCorePool);

            // The node lists the member by a ref built from the member guid, and the member points
            // back at the node.
            lbCoreServiceNode.addMember(sessionUtils.createRef(customerId, lbCorePoolMember.getObjectGuid(), ObjectType.NSX_ALB_POOL_MEMBER));
            lbCorePoolMember.setLbServiceNode(Reference.createCanonicalRef(lbCoreServiceNode));
            // VM links change only when a single VM was found, so an address that resolves to none
            // keeps whatever vmRef the node already had.
            if (entity != null)
                addEntityToServiceNode(entity, lbCoreServiceNode, customerId, sdms);

            entitiesToStore.add(lbCoreServiceNode);
            entitiesToStore.add(lbCorePoolMember);
            return Reference.createCanonicalRef(lbCorePoolMember);
        } catch (Exception pmException) {
            logger.error("Exception while executing {} for creating pool member", ipAddress, pmException);
            return null;
        }
    }

    /**
     * The guid is the prefix plus a guid of the address and the pool's vendor id, qualified by
     * manager hostname, so the same address in two pools yields two members. The state is ENABLED
     * only when enabled is present and true. Cloud, tenant, manager and pool refs are copied from
     * the pool, so the pool must be filled first.
     */
    private LBCorePoolMember getOrCreateLBPoolMember(String vendorId, String displayName, String managerId, int customerId, int port, final NSXALBServerPool lbCorePool, final JsonObject memObject) throws Exception {
        String poolMemberGuid = new GenericGuid(POOL_MEMBER_PREFIX+VMwareModelUtils.
                getObjectGuid(vendorId, lbCorePool.getVendorId()), managerId).getGuid();
        logger.info("creating pool member with guid {}", poolMemberGuid);

        final NSXALBPoolMember lbCorePoolMember = (NSXALBPoolMember) sessionUtils.
                getOrCreateObject(customerId, poolMemberGuid, ObjectType.NSX_ALB_POOL_MEMBER,
                        com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
        lbCorePoolMember.setName(displayName);
        lbCorePoolMember.setVendorId(POOL_MEMBER_PREFIX+vendorId);
        lbCorePoolMember.setVendor(VendorType.getNormalizedVendorName("vmware"));
        Boolean enabled = CommonUtils.getAsBoolean(memObject, "enabled");
        String adminState = (enabled != null && enabled.booleanValue()) ? GLBSEPState.ENABLED.toString() :
                GLBSEPState.DISABLED.toString();
        lbCorePoolMember.setState(GLBSEPState.getType(adminState));
        lbCorePoolMember.setServicePort(port);
        lbCorePoolMember.setCloudRef(lbCorePool.getCloudRef());
        lbCorePoolMember.setTenantRef(lbCorePool.getTenantRef());
        lbCorePoolMember.setLbPool(Reference.createCanonicalRef(lbCorePool));
        lbCorePoolMember.setManager(lbCorePool.getManager());
        lbCorePoolMember.setRatio(CommonUtils.getAsInt(memObject, "ratio"));
        lbCorePoolMember.setModel(NSX_ALB);

        // A model key is only created when the object has none, so an existing key is kept.
        if (lbCorePoolMember.getModelKey() == null)
            lbCorePoolMember.setModelKey(sessionUtils.getOrCreateModelKey(customerId, poolMemberGuid, ObjectType.NSX_ALB_POOL_MEMBER));
        return lbCorePoolMember;
    }

    /**
     * Mirrors member creation with the ServiceNode- prefix, giving one node per address and pool
     * pair, qualified by manager hostname. The admin state follows the same rule: null or false
     * means DISABLED.
     */
    private LBCoreServiceNode getOrCreateServiceNode(String vendorId, String displayName, String managerId, int customerId,Boolean enabled, final NSXALBServerPool lbCorePool) throws Exception {
        String serviceNodeGuid = new GenericGuid("ServiceNode-"+VMwareModelUtils.getObjectGuid(vendorId,lbCorePool.getVendorId()),managerId).getGuid();
        logger.info("creating service node with guid {}", serviceNodeGuid);
        final LBCoreServiceNode lbCoreServiceNode = (LBCoreServiceNode) sessionUtils.
                getOrCreateObject(customerId, serviceNodeGuid, ObjectType.SERVICE_NODE,
                        com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

        lbCoreServiceNode.setName(displayName);
        lbCoreServiceNode.setVendor(VendorType.getNormalizedVendorName("vmware"));
        String adminState = (enabled != null && enabled.booleanValue()) ? GLBSEPState.ENABLED.toString() :
                GLBSEPState.DISABLED.toString();
        lbCoreServiceNode.setState(GLBSEPState.getType(adminState));
        lbCoreServiceNode.setManager(lbCorePool.getManager());
        lbCoreServiceNode.setVendorId("ServiceNode-"+vendorId);
        // The device is copied only when the pool has one, so a pool without a device never clears
        // a node's existing device.
        if (lbCorePool.getLbDevice() != null)
            lbCoreServiceNode.setLbDevice(lbCorePool.getLbDevice());
        lbCoreServiceNode.setModel(NSX_ALB);
        if (lbCoreServiceNode.getModelKey() == null)
            lbCoreServiceNode.setModelKey(sessionUtils.getOrCreateModelKey(customerId, serviceNodeGuid, ObjectType.SERVICE_NODE));
        return lbCoreServiceNode;
    }


    /**
     * Points the node at this VM and records the matching VM-side changes as reference updates in
     * sdms rather than editing VM objects directly. The old and new VM are compared by model key
     * text, ignoring case. The new VM always gets an ADD of this node's key, even when it was
     * already linked. For example, with a node linked to VM A whose address now resolves to VM B,
     * A gets an OVERWRITE listing its remaining node keys and B gets an ADD of this node.
     */
    private void addEntityToServiceNode(VirtualMachineData entity, final LBCoreServiceNode lbCoreServiceNode, int customerId, final List<SelfDescribingMessageDO> sdms) throws ExecutionException, InterruptedException {
        //if the service node already points to a different VM, drop its reference from that old VM
        ModelKey entityModelKey = entity.getModelKey();
        logger.info("VM {} through Query", entityModelKey);
        if (lbCoreServiceNode.getVmRef() != null && !lbCoreServiceNode.getVmRef().getModelKey().toString().equalsIgnoreCase(entityModelKey.toString())) {
            logger.info("Service node is now using a different vm, so remove this service node reference from old vm {}", lbCoreServiceNode.getVmRef().getModelKey());
            VirtualMachineData oldEntity = (VirtualMachineData) session.get(lbCoreServiceNode.getVmRef().getModelKey(),
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
            if (oldEntity != null) {
                Set<Reference> oldrefs = oldEntity.getLbServiceNodes();
                oldrefs.remove(sessionUtils.createRef(customerId, lbCoreServiceNode.getObjectGuid(), ObjectType.SERVICE_NODE));
                // The keys left after removal form the complete list sent with OVERWRITE.
                List<String> oldMks = oldrefs.stream().map(p -> p.getModelKey().getKey()).collect(Collectors.toList());
                logger.info("Removed reference {} from vm {}, new reference set is {}", new Object[]{lbCoreServiceNode.getObjectGuid(), oldEntity.getObjectGuid(), oldMks.toString()});

                List<FieldUpdateData> fieldUpdateDataList = new ArrayList<FieldUpdateData>();
                fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, LB_SVC_NODE_KEY, oldMks));
                String oldEntityVendorId = oldEntity.getVmUUID();
                // Each update is keyed by the VM's model key, carries its vmUUID as vendor id and
                // is stamped with currentTime.
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(oldEntity.getModelKey().getKey(), fieldUpdateDataList, customerId, oldEntityVendorId, currentTime));
            } else {
                logger.info("Failed to find old vm for ref {}", lbCoreServiceNode.getVmRef());
            }
        }
        logger.info("Setting vm ref in service node and vice versa for {} and {}", entityModelKey, lbCoreServiceNode.getObjectGuid());
        lbCoreServiceNode.setVmRef(Reference.createCanonicalRef(entity));
        Reference serviceNodeRef = sessionUtils.createRef(customerId, lbCoreServiceNode.getObjectGuid(), ObjectType.SERVICE_NODE);
        logger.info("Added reference {} from vm {}", serviceNodeRef.getModelKey(), entity.getObjectGuid());

        List<FieldUpdateData> fieldUpdateDataList = new ArrayList<FieldUpdateData>();
        fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, LB_SVC_NODE_KEY, Lists.newArrayList(serviceNodeRef.getModelKey().getKey())));

        String entityVendorId = entity.getVmUUID();
        sdms.add(GenericReferenceUtils.createGenericReferenceSDM(entity.getModelKey().getKey(), fieldUpdateDataList, customerId, entityVendorId, currentTime));
    }

    /**
     * Returns a VM key only when the address matches exactly one VM. No match and several matches
     * both give null, so an ambiguous address leaves the member named by hostname and makes no VM
     * link change.
     */
    private ModelKey getVMByIP(final int customerId, String ipAddress) throws Exception {
        List<ModelKey> vmMks = ProgramUtils.getVMByIp(customerId, configStore, ipAddress, currentTime, new HashMap<>(), true);
        if (NullOrEmpty.isTrue(vmMks)) {
            logger.warn("Can't find vm modelkeys for the corresponding ipAddress {}", ipAddress);
            return null;
        } else {
            logger.info("Found {} vmMks  for ipAddresses-{}.",vmMks.size() , ipAddress);
            if (vmMks.size() == 1) {
                return vmMks.get(0);
            } else {
                logger.error("Can't determine the VM from the list of VMs deterministically for vms found - {}", vmMks.stream().map(ModelKey::getKey).collect(Collectors.joining(",")));
                return null;
            }
        }
    }

}
