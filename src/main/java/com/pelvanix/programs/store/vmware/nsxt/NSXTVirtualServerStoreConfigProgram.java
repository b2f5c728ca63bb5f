/*
 * Turns the JSON of an NSX-T load balancer virtual server into a core NSXTVirtualServer plus a
 * companion VirtualServerNIC, and returns both. transform parses the JSON and fills the server's
 * fields, using defaults where the source leaves them out. It resolves the pool and the sorry pool
 * by guid to stored object ids. For a known pool it also appends a generic-reference message to
 * sdms, so that the pool records this server and its LB device. setSubTypes classifies the server
 * as a Kubernetes service or a VM from its tags, and can add a Kubernetes cluster as an associated
 * manager.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.LbVirtualServer;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NSXTVirtualServer;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.GLBVSType;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * NSXT virtual server program
 */
public class NSXTVirtualServerStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Model name written on every virtual server built here.
     */
    public static final String NSXT = "NSX-T";
    /**
     * Pool field names used in the ADD updates that setDeviceAndVSToPool sends.
     */
    private static final String VIRTUAL_SERVERS_KEY = "virtServers";
    private static final String LB_DEVICE_KEY = "lbDevice";

    /**
     * Tag key that marks a virtual server as backing a Kubernetes service.
     */
    private static final String SERVICE_LB_KEY = "k8s_resource_type";
    //Transform NSX-T LB Virtual Server to core VirtualServer NSXTVirtualServer and the associated NIC.
    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        try {
            String vsGuid = newObj.getObjectGuid();
            LbVirtualServer lbService = mapper.readValue(nsxtEntity.getEntityData(), LbVirtualServer.class);
            logger.info("Creating virtual server for guid {}", vsGuid);
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            NSXTVirtualServer lbCoreVirtualServer = sessionUtils.getOrCreateObject(customerId, vsGuid, ObjectType.NSXT_VIRTUAL_SERVER, BaseCoreEntity.PropertyName._canonical.name());
            IpAddress sourceIP = IpAddress.create("0.0.0.0", 0);
            lbCoreVirtualServer.setSourceIP(sourceIP);
            IpAddress destIP = IpAddress.create(lbService.getIpAddress(), 32);
            lbCoreVirtualServer.setDestIP(destIP);
            lbCoreVirtualServer.setName(lbService.getDisplayName());
            lbCoreVirtualServer.setVendorId(lbService.getId());
            // Protocol falls back to TCP when the source gives a null or empty IP protocol.
            String protocol = GLBVSType.TCP.toString();
            if (NullOrEmpty.isFalse(lbService.getIpProtocol())) {
                protocol = lbService.getIpProtocol();
            }
            lbCoreVirtualServer.setLbType(GLBVSType.getType(protocol));
            lbCoreVirtualServer.setModel(NSXT);
            // A missing enabled flag counts as enabled; only an explicit false gives DISABLED.
            GLBSEPState state = GLBSEPState.ENABLED;
            if (lbService.getEnabled() != null) {
                state = (lbService.getEnabled()) ? GLBSEPState.ENABLED : GLBSEPState.DISABLED;
            }
            lbCoreVirtualServer.setState(state);
            lbCoreVirtualServer.setManager(getManagerRef(newObj, customerId));
            // The manager is also the first associated manager; setSubTypes may add a Kubernetes
            // cluster after it.
            lbCoreVirtualServer.addAssociatedManager(lbCoreVirtualServer.getManager());
            lbCoreVirtualServer.setLbDeviceType(GLBDeviceType.NSXT);
            // A non-empty port list wins over the single port: port "80" with ports ["80","443"]
            // gives {"80","443"}, and neither gives an empty set.
            lbCoreVirtualServer.setPorts(getServerPorts(lbService.getPort(),lbService.getPorts()));
            lbCoreVirtualServer.setDefaultPoolMemberPorts(getServerPorts(lbService.getDefaultPoolMemberPort(), lbService.getDefaultPoolMemberPorts()));
            Integer maxConnRate = null;
            if (lbService.getMaxNewConnectionRate() != null) {
                // Math.toIntExact throws ArithmeticException for values outside the int range, and
                // the catch below rethrows it.
                maxConnRate = Math.toIntExact(lbService.getMaxNewConnectionRate());
            }
            lbCoreVirtualServer.setMaxConnectionRate(maxConnRate);
            Integer maxConcurrentConns = null;
            if (lbService.getMaxConcurrentConnections() != null) {
                maxConcurrentConns = Math.toIntExact(lbService.getMaxConcurrentConnections());
            }
            lbCoreVirtualServer.setMaxConcurrentConnections(maxConcurrentConns);
            ModelKey lbCoreVirtualServerMK = lbCoreVirtualServer.getModelKey();
            // A newly created object may have no model key yet; the key must be set before it is
            // sent in the pool update and read through the canonical reference below.
            if (lbCoreVirtualServerMK == null) {
                lbCoreVirtualServerMK = sessionUtils.getOrCreateModelKey(customerId, vsGuid, ObjectType.NSXT_VIRTUAL_SERVER);
            }
            lbCoreVirtualServer.setModelKey(lbCoreVirtualServerMK);
            lbCoreVirtualServer.setApplicationProfile(lbService.getApplicationProfileId());
            lbCoreVirtualServer.setTags(NSXTTagMapperUtils.genericTagList(lbService.getTags()));
            // Must run after setTags, because it reads the tags just set.
            setSubTypes(lbCoreVirtualServer,customerId,managerId);

            // Set pool reference in the canonical object, if the pool is known.
            String poolId = lbService.getPoolId();
            Long poolObjId = null;
            if (NullOrEmpty.isFalse(poolId)) {
                String poolGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_SERVER_POOL, poolId, managerId);
                // A null object id means no pool with that guid is stored, and the server then
                // gets no pool reference.
                poolObjId = configStore.getObjectId(customerId, poolGuid).get();
            }
            if (poolObjId != null) {
                ModelKey poolMK = ModelKey.create(customerId, ObjectType.NSXT_SERVER_POOL, poolObjId);
                // The LB device is read as the server already holds it; nothing in this method
                // sets it.
                setDeviceAndVSToPool(poolMK, poolId, lbCoreVirtualServerMK, customerId, lbCoreVirtualServer.getLbDevice(), sdms);
                lbCoreVirtualServer.setPool(Reference.createRef(poolMK, null));
            } else {
                // Writing null clears any pool reference left from an earlier version of the
                // object.
                lbCoreVirtualServer.setPool(null);
            }

            String sorryPoolId = lbService.getSorryPoolId();
            Long sorryPoolObjId = null;
            // Resolved the same way as the main pool, but no update is sent to the sorry pool.
            if (NullOrEmpty.isFalse(sorryPoolId)) {
                String poolGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_SERVER_POOL, sorryPoolId, managerId);
                sorryPoolObjId = configStore.getObjectId(customerId, poolGuid).get();
            }

            if (sorryPoolObjId != null) {
                lbCoreVirtualServer.setSorryPool(Reference.createRef(ModelKey.create(customerId, ObjectType.NSXT_SERVER_POOL, sorryPoolObjId), null));
            } else {
                lbCoreVirtualServer.setSorryPool(null);
            }

            // Create LB associated NICs
            String vsnicGuid = new GenericGuid("VSNIC-" + lbCoreVirtualServer.getVendorId(), nsxtEntity.getManagerId()).getGuid();
            logger.info("Creating vsnic for guid {}", vsnicGuid);
            VirtualServerNIC vsNic = sessionUtils.getOrCreateObject(customerId, vsnicGuid, ObjectType.VS_NIC, BaseCoreEntity.PropertyName._canonical.name());
            vsNic.addIpAddress(destIP);
            Set<Integer> subtypes = new HashSet<>();
            // Replaces the NIC's subtypes with just VS_NIC.
            subtypes.add(ObjectType.VS_NIC.getNumber());
            vsNic.setSubTypes(subtypes);
            // Set nic reference in the lb object.
            lbCoreVirtualServer.setVsNic(sessionUtils.createRef(customerId, vsNic.getObjectGuid(), ObjectType.VS_NIC));
            // Set lb reference in the nic object.
            vsNic.setVsRef(Reference.createCanonicalRef(lbCoreVirtualServer));

            // The NIC comes first in the result, followed by the virtual server.
            ret.add(vsNic);
            ret.add(lbCoreVirtualServer);
        } catch (Exception e) {
            // Any failure in the block, not only a JSON parse error, logs this message and is
            // rethrown unchecked.
            logger.warn("Unable to parse nsx-t virtual server from JSON data");
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Returns a new mutable set built from the list, or else from the single port when the list is
     * null or empty.
     */
    private Set<String> getServerPorts(String port,List<String> ports){
        Set<String> portsSet = new HashSet<>();
        if(NullOrEmpty.isFalse(ports)){
            portsSet.addAll(ports);
        }else if(NullOrEmpty.isFalse(port)){
            portsSet.add(port);
        }
        return  portsSet;
    }

    /**
     * Builds ADD updates for the pool: this server's key under virtServers, and the LB device's
     * key under lbDevice when a device is set. Both go into one generic-reference message for the
     * pool's key, appended to sdms for the caller to send.
     */
    private void setDeviceAndVSToPool(ModelKey poolMK, String poolId, ModelKey lbCoreVirtualServerMK, int customerId, Reference lbDevice,
                                      List<SelfDescribingMessageDO> sdms) {
        List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
        fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, VIRTUAL_SERVERS_KEY, Lists.newArrayList(lbCoreVirtualServerMK.getKey())));
        if (lbDevice != null) {
            fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, LB_DEVICE_KEY, Lists.newArrayList(lbDevice.getModelKey().getKey())));
        }
        sdms.add(GenericReferenceUtils.createGenericReferenceSDM(poolMK.getKey(), fieldUpdateDataList, customerId, poolId, currentTime));

    }

    /**
     * The server is a Kubernetes service only when all three tag kinds occur: ncp/project, a
     * cluster tag (ncp/cluster or pks/cluster), and k8s_resource_type. For example, project and
     * cluster tags without k8s_resource_type give the VM subtype.
     */
    private void setSubTypes(NSXTVirtualServer virtualServer, int customerId, String managerId)
            throws ExecutionException, InterruptedException {

        List<GenericTag> tagList = virtualServer.getTags();

        boolean k8sService = false;
        boolean k8sNamespace = false;
        boolean k8sCluster = false;
        String clusterUID = null;
        for (GenericTag tag : CollectionUtils.emptyIfNull(tagList)) {

            if ("ncp/project".equals(tag.getKey())) {
                k8sNamespace = true;
            }
            if ("ncp/cluster".equals(tag.getKey()) || "pks/cluster".equals(tag.getKey())) {
                k8sCluster = true;
                // The first value of a cluster tag is taken as the cluster UID, and a later
                // cluster tag overwrites an earlier one.
                clusterUID = tag.getValues().get(0);
                continue;
            }
            if (SERVICE_LB_KEY.equals(tag.getKey())) {
                k8sService = true;
            }
        }

        if (k8sService && k8sCluster && k8sNamespace) {
            virtualServer.setSubTypes(Sets.newHashSet(ObjectType.KUBERNETES_SERVICE_VALUE));
        } else {
            virtualServer.setSubTypes(Sets.newHashSet(ObjectType.VM_VALUE));
        }

        // The UID, with a "pks-" prefix removed ("pks-abc" becomes "abc"), is looked up in the
        // key-value store to get a cluster name. That name and the manager id form the cluster
        // guid. The cluster is added as an associated manager only if an object id exists for that
        // guid.
        if(NullOrEmpty.isFalse(clusterUID)){
            // Strip the "pks-" prefix to get the cluster UID
            if(clusterUID.startsWith("pks-")){
                clusterUID = clusterUID.substring(4);
            }
            String clusterName = (String)configStore.getKeyValStore().get(customerId,clusterUID).get();
            if(NullOrEmpty.isFalse(clusterName)){
                String clusterGuid = VMwareModelUtils.getObjectGuid(clusterName,managerId);
                Long clusterOId = configStore.getObjectId(customerId,clusterGuid).get();
                if(clusterOId != null){
                    virtualServer.addAssociatedManager(Reference.createRef(ModelKey.create(customerId, ObjectType.KUBERNETES_CLUSTER_VALUE, clusterOId), null));
                }
            }
        }
    }
}
