/*
 * Turns one NSX-T load balancer service record, held as JSON plus key/value entries, into a stored
 * load balancer entity and a set of status messages. transform parses the service and gets or
 * creates the entity under a guid built from the service id and manager host. It then sets the
 * entity's name, state, size, manager and logical router. For each status entry it also sets the
 * active and standby transport nodes and the overall status, and appends one message per virtual
 * server, pool and pool member to the caller's sdms list. Each message links that object to the
 * load balancer with its status. Any exception inside transform is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.vmware.nsx.model.LbPoolMemberStatus;
import com.vmware.nsx.model.LbPoolStatus;
import com.vmware.nsx.model.LbService;
import com.vmware.nsx.model.LbServiceStatus;
import com.vmware.nsx.model.LbVirtualServerStatus;
import com.vmware.nsx.model.ResourceReference;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTLoadBalancer;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTLBSize;
import com.pelvanix.model.vmware.nsxt.core.NSXTLBStatus;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXTLoadBalancerStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Field names that createSDMForStatusUpdate writes on each referenced object: the load
     * balancer key goes in one, the status string in the other.
     */
    private static final String LB_DEVICE_KEY = "lbDevice";
    private static final String STATUS_KEY = "status";
    /**
     * Starts every pool member vendor id; the rest of the id comes from the member IP and the pool
     * vendor id.
     */
    public static final String POOL_MEMBER_PREFIX = "PoolMember-";


    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId,
        List<SelfDescribingMessageDO> sdms) {

        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);

        try {

            NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
            LbService lbService = mapper.readValue(nsxtEntity.getEntityData(), LbService.class);
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());

            // The guid depends only on the service id and the manager host, so reprocessing the
            // same service updates the same entity instead of creating a new one.
            String lbGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_LOAD_BALANCER, lbService.getId(), managerId);
            NSXTLoadBalancer nsxtLB = (NSXTLoadBalancer) sessionUtils.getOrCreateObject(customerId, lbGuid,
                ObjectType.NSXT_LOAD_BALANCER, BaseCoreEntity.PropertyName._canonical.name());
            nsxtLB.setManager(getManagerRef(newObj, customerId));
            nsxtLB.setName(lbService.getDisplayName());
            nsxtLB.setVendorId(lbService.getId());

            // A missing enabled flag counts as enabled; only an explicit false gives DISABLED.
            GLBSEPState state = GLBSEPState.ENABLED;
            if(lbService.getEnabled()!= null){
                state = lbService.getEnabled() ? GLBSEPState.ENABLED : GLBSEPState.DISABLED;
            }
            nsxtLB.setState(state);
            nsxtLB.setLbSize(NSXTLBSize.getStatus(lbService.getSize()));

            // This is null when there is no attachment, when the target type is not LogicalRouter,
            // or when the router is not stored yet; the null is still set on the entity.
            Reference lrRef = getLogicalRouterRef(lbService.getAttachment(), managerId, customerId);
            nsxtLB.setLogicalRouterRef(lrRef);
            List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();

            // Only entries keyed "lb_service_status" are read and all others are skipped. If
            // several such entries exist, each one overwrites the transport nodes and status and
            // emits its messages again.
            for( KeyValue kv : kvs){

                String key = kv.getKey();
                String value = kv.getValue();

                if("lb_service_status".equals(key)){
                    LbServiceStatus serviceStatus = mapper.readValue(value, LbServiceStatus.class);
                    if(serviceStatus != null){

                        nsxtLB.setActiveTNs(getTransportNodeRefs(serviceStatus.getActiveTransportNodes(),
                            managerId, customerId));
                        nsxtLB.setStandbyTNs(getTransportNodeRefs(serviceStatus.getStandbyTransportNodes(),
                            managerId, customerId));
                        nsxtLB.setStatus(NSXTLBStatus.getStatus(serviceStatus.getServiceStatus()));

                        // The load balancer's model key becomes the destination value in every
                        // status message built below.
                        ModelKey srcMK = sessionUtils.getOrCreateModelKey(customerId, lbGuid, ObjectType.NSXT_LOAD_BALANCER);
                        // Virtual servers are handled before pools; the boolean flag tells the
                        // shared method which status type to cast each list item to.
                        processLBVirtualServerOrPoolStatus(serviceStatus.getVirtualServers(), managerId, customerId,
                            srcMK.getKey(), sdms, true);
                        processLBVirtualServerOrPoolStatus(serviceStatus.getPools(), managerId, customerId,
                            srcMK.getKey(),sdms, false);

                    }
                }
            }
            ret.add(nsxtLB);
            return ret;
        } catch (Exception e) {
            logger.warn("Unable to parse nsx-t load balancer {} from JSON data", nsxtEntity.getEntityId());
            throw Throwables.propagate(e);
        }
    }

    /**
     * Looks up the stored object id of the logical router the load balancer is attached to
     * and creates a reference from it if it exists.
     */
    private Reference getLogicalRouterRef(ResourceReference resourceReference, String managerId, int customerId) throws Exception {
        if (resourceReference != null) {
            // Only a LogicalRouter attachment is resolved; its guid is built from the manager
            // host, the router id and "default".
            if ("LogicalRouter".equals(resourceReference.getTargetType())) {
                String routerId = resourceReference.getTargetId();
                String guid = RouterGuidUtils.getLogicalRouterGuid(managerId, routerId, "default");
                // Blocks on the asynchronous id lookup; a null id means the router is not stored,
                // and the method falls through to return null.
                Long objectId = configStore.getObjectId(customerId, guid, true).get();
                if (objectId != null) {
                    return Reference.createRef(ModelKey.create(customerId, ObjectType.LOGICAL_ROUTER, objectId), null, null);
                }
            }
        }
        return null;
    }

    /**
     * Builds a transport node reference from the guid of each id and the manager host; a null id
     * list gives an empty set.
     */
    private Set<Reference> getTransportNodeRefs(List<String> ids, String managerId, int customerId) {
        Set<Reference> transportNodeRefs = new HashSet<>();
        for (String tn : CollectionUtils.emptyIfNull(ids)) {
            String tnGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, tn, managerId);
            transportNodeRefs.add(sessionUtils.createRef(customerId, tnGuid, ObjectType.NSXT_TRANSPORT_NODE));
        }
        return transportNodeRefs;
    }

    /**
     * The list is raw, so isVirtualServer alone decides the cast. A list of the other status type
     * would fail with ClassCastException.
     */
    private void processLBVirtualServerOrPoolStatus(List serverOrPoolStatus, String managerId, int customerId,
        String lbModelKey, List<SelfDescribingMessageDO> sdms, boolean isVirtualServer) {

        for(Object statusObj : CollectionUtils.emptyIfNull(serverOrPoolStatus)) {
            String id = isVirtualServer ? ((LbVirtualServerStatus)statusObj).getVirtualServerId():
                                    ((LbPoolStatus)statusObj).getPoolId();
            ObjectType objectType = isVirtualServer ? ObjectType.NSXT_VIRTUAL_SERVER : ObjectType.NSXT_SERVER_POOL;
            String status = isVirtualServer ? ((LbVirtualServerStatus)statusObj).getStatus() : ((LbPoolStatus)statusObj).getStatus();

            String guid = NSXTGuidCreator.createGuid(objectType, id, managerId);
            Reference reference = sessionUtils.createRef(customerId, guid, objectType);
            // The object's own vendor id is passed as the hash key of its message.
            sdms.add(createSDMForStatusUpdate(reference.getModelKey().getKey(), lbModelKey, status, customerId, id));

            // Only pools carry members, so each pool's message is followed by one message per
            // member of that pool.
            if(!isVirtualServer){
                processPoolMemberStatus(((LbPoolStatus)statusObj).getMembers(), id, managerId, customerId, lbModelKey, sdms);
            }
        }
    }

    private void processPoolMemberStatus(List<LbPoolMemberStatus> memberStatus, String poolVendorId,
        String managerId, int customerId, String lbModelKey, List<SelfDescribingMessageDO> sdms) {

        for(LbPoolMemberStatus statusObj : CollectionUtils.emptyIfNull(memberStatus)) {
            String status = statusObj.getStatus();
            String ipAddress = statusObj.getIpAddress();

            // The member IP and the pool vendor id are combined into the id, so the same IP in
            // different pools gives different member ids.
            String poolMemId = POOL_MEMBER_PREFIX + VMwareModelUtils.getObjectGuid(ipAddress, poolVendorId);
            String poolMemGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_POOL_MEMBER, poolMemId, managerId);
            Reference reference =sessionUtils.createRef(customerId, poolMemGuid, ObjectType.NSXT_POOL_MEMBER);

            // Members use their pool's vendor id as the hash key, not an id of their own.
            sdms.add(createSDMForStatusUpdate(reference.getModelKey().getKey(), lbModelKey, status,
                customerId, poolVendorId));
        }
    }

    /**
     * Builds one generic reference message for the object named by srcMkKey with two ADD updates.
     * The load balancer key goes into lbDevice and the status string into status, stamped with
     * currentTime.
     */
    private SelfDescribingMessageDO createSDMForStatusUpdate(String srcMkKey, String dstMkKey, String status, int customerId, String hashKey){

        List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
        fieldUpdateDataList.add(GenericReferenceUtils
            .createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, LB_DEVICE_KEY, Lists.newArrayList(dstMkKey)));
        fieldUpdateDataList.add(GenericReferenceUtils
            .createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, STATUS_KEY, Lists.newArrayList(status)));

        return GenericReferenceUtils.createGenericReferenceSDM(srcMkKey, fieldUpdateDataList, customerId, hashKey,
            currentTime);
    }

}
