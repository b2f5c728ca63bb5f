/*
 * Maps one NSX ALB virtual service record, whose JSON configuration sits in the vendor entity,
 * onto an NSXALBVirtualServer model object. transform parses the JSON and reads its vip, services
 * and snat_ip arrays. It resolves the tenant, cloud, SE group, pool, pool group and parent
 * references through inherited helpers, and appends reference-update messages to the caller's sdms
 * list so that pools record which virtual services point at them. Pool groups are expanded into
 * per-pool updates through setVSToPool, and runtime data, when present, adds operation status and
 * the service-engine list. getLogicalRouterRef needs the searchUtils that doStart builds, so
 * doStart must run before transform.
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
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.nsxalb.NSXALBCloud;
import com.pelvanix.model.core.nsxalb.NSXALBServerPool;
import com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup;
import com.pelvanix.model.core.nsxalb.NSXALBServicePortInfo;
import com.pelvanix.model.core.nsxalb.NSXALBVirtualServer;
import com.pelvanix.model.core.nsxalb.ServerPoolInfo;
import com.pelvanix.model.core.nsxalb.ServiceEngineStateInfo;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBVSFlowDistribution;
import com.pelvanix.model.vmware.nsxalb.NSXALBVSType;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.query.SearchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class NSXALBVirtualServiceStoreProgram extends BaseNSXALBStoreConfigProgram {

    /**
     * Name of the pool field that setVSToPool adds the virtual service's model key to, or removes
     * it from.
     */
    private static final String VIRTUAL_SERVERS_KEY = "virtServers";
    /**
     * Format template for the VRF lookup in getLogicalRouterRef: the first placeholder takes the
     * NSX manager model key and the second the VRF name.
     */
    public static final String VRF_GET_QUERY = "vrf where nsx.modelKey = '%s' and name = '%s'";
    private QueryRunner queryRunner = new QueryRunner();
    private SearchUtils searchUtils;

    @Override
    protected boolean doStart() {
        super.doStart();
        // Built here rather than at field initialization because it takes the inherited dataModel,
        // schema, configStore and esClient; getLogicalRouterRef passes it to queryRunner, so
        // transform relies on this having run first.
        this.searchUtils = new SearchUtils(dataModel, schema, configStore, null, esClient, false, true);
        return true;
    }

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Holds at most one entity; any exception is logged and rethrown through
        // Throwables.propagate, so a bad record fails the call instead of returning an empty list.
        List<IEntity> ret = new ArrayList<>();
        BaseEntity baseEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            String managerId = baseEntity.getManagerId();
            String guid = newObj.getObjectGuid();
            // The returned object may already carry references; its old pool and pool-group
            // references are read further down, before being overwritten, to decide which REMOVE
            // updates to queue.
            NSXALBVirtualServer virtualServer = sessionUtils.getOrCreateObject(customerId, guid,
                    ObjectType.NSX_ALB_VIRTUAL_SERVICE,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            setBaseProperties(virtualServer, obj, customerId, newObj, ObjectType.NSX_ALB_VIRTUAL_SERVICE);
            Reference tenantRef = getTenantRef(obj, customerId, managerId, virtualServer.getModelKey().getKey(),
                    virtualServer.getVendorId(), sdms);
            virtualServer.setTenantRef(tenantRef);
            Reference cloudRef = getCloudRef(obj, customerId, managerId, virtualServer.getModelKey().getKey(),
                    virtualServer.getVendorId(), sdms);
            virtualServer.setCloudRef(cloudRef);
            virtualServer.setFqdn(CommonUtils.getAsString(obj, "fqdn"));
            Reference seGroupRef = getSEGroupRef(obj, customerId, managerId, virtualServer.getModelKey().getKey(),
                    virtualServer.getVendorId(), sdms);
            virtualServer.setSeGroupRef(seGroupRef);
            virtualServer.setVendor(VendorType.getNormalizedVendorName("vmware"));
            virtualServer.setModel("NSX-ALB");
            IpAddress sourceIP = IpAddress.create("0.0.0.0", 0);
            virtualServer.setSourceIP(sourceIP);
            JsonArray vipArray = CommonUtils.getJsonArray(obj, "vip");
            IpAddress destIP = null;
            for (JsonElement vipEle : CollectionUtils.emptyIfNull(vipArray)) {
                JsonObject vipObj = vipEle.getAsJsonObject();
                Boolean vipEnable = CommonUtils.getAsBoolean(vipObj, "enabled", true);
                if(!vipEnable) continue;

                JsonObject ipAddressObj = CommonUtils.getJsonObject(vipObj, "ip_address");
                if(ipAddressObj == null) continue;
                String ipAddress = CommonUtils.getAsString(ipAddressObj, "addr");
                if (NullOrEmpty.isFalse(ipAddress) && IpAddress.isIpV4(ipAddress)) {
                    destIP = IpAddress.create(ipAddress, 32, IPAddressType.ENDPOINT);
                    break;
                }
            }
            virtualServer.setDestIP(destIP);
            JsonArray servicesArray = CommonUtils.getJsonArray(obj, "services");
            List<NSXALBServicePortInfo> services = new ArrayList<>();
            // Each services entry becomes one port info; enable_ssl defaults to false and
            // port_range_end to 0 when absent.
            for (JsonElement ele : CollectionUtils.emptyIfNull(servicesArray)) {
                JsonObject portObj = ele.getAsJsonObject();
                NSXALBServicePortInfo portInfo = new NSXALBServicePortInfo();
                portInfo.setPort(CommonUtils.getAsInt(portObj, "port"));
                portInfo.setEnableSSL(CommonUtils.getAsBoolean(portObj, "enable_ssl",false));
                portInfo.setEndPort(CommonUtils.getAsInt(portObj, "port_range_end", 0));
                services.add(portInfo);
            }
            virtualServer.setServices(services);
            virtualServer.setMaxConnsPerclient(CommonUtils.getAsInt(obj, "max_cps_per_client", 0));
            // A missing enabled field counts as enabled.
            Boolean enable = CommonUtils.getAsBoolean(obj, "enabled", true);
            GLBSEPState enableState = enable ? GLBSEPState.ENABLED : GLBSEPState.DISABLED;
            virtualServer.setState(enableState);
            String type = CommonUtils.getAsString(obj, "type");
            // The default is written back into type itself, so the VH child check below also sees
            // it.
            if(NullOrEmpty.isTrue(type)) type = NSXALBVSType.VS_TYPE_NORMAL.name();
            virtualServer.setType(NSXALBVSType.getContainerType(type));

            String flowDistType = CommonUtils.getAsString(obj, "flow_dist");
            // Missing flow_dist falls back to LOAD_AWARE; a missing weight becomes 1.
            if(NullOrEmpty.isTrue(flowDistType)) flowDistType = NSXALBVSFlowDistribution.LOAD_AWARE.name();
            virtualServer.setFlowDistribution(NSXALBVSFlowDistribution.getDistributionCriteria(flowDistType));
            virtualServer.setWeight(CommonUtils.getAsInt(obj, "weight", 1));

            // Only VH child services resolve a parent, through vh_parent_vs_ref; for other types
            // the parent reference is not written here, so the object keeps whatever value it
            // already held.
            if(NSXALBVSType.VS_TYPE_VH_CHILD.name().equals(type)) {
                Reference parentVs = getParentVSRef(obj, customerId, managerId, virtualServer.getModelKey().getKey(),
                        virtualServer.getVendorId(), sdms);
                virtualServer.setParentVSRef(parentVs);
            }

            JsonArray snatIPArray = CommonUtils.getJsonArray(obj, "snat_ip");
            IpAddress snatIP = null;
            for(JsonElement ele : CollectionUtils.emptyIfNull(snatIPArray)) {
                String addrObj = CommonUtils.getAsString(ele.getAsJsonObject(), "addr") ;
                if(NullOrEmpty.isFalse(addrObj) && IpAddressUtils.isIPv4Address(addrObj)) {
                    snatIP = IpAddress.create(addrObj, 32, IPAddressType.ENDPOINT);
                }
            }
            virtualServer.setSnatIP(snatIP);

            Reference poolRef = getPoolRef(obj, customerId, managerId, virtualServer.getModelKey().getKey(),
                    virtualServer.getVendorId(), sdms);
            // ADD is queued for the current pool on every run, even when the pool is unchanged.
            if(poolRef != null) setVSToPool(poolRef.getModelKey(), FieldUpdateData.ActionTypeEnum.ADD
                    , virtualServer.getModelKey(), customerId, sdms);
            Reference oldPoolRef = virtualServer.getPool();
            // REMOVE is queued only when an old pool exists and the new one is absent or has
            // another key. Old P1 and new P2 give ADD on P2 and REMOVE on P1; old P1 and new P1
            // give only the ADD.
            if(oldPoolRef != null && (poolRef == null || !oldPoolRef.getModelKey().equals(poolRef.getModelKey()))) {
                setVSToPool(oldPoolRef.getModelKey(), FieldUpdateData.ActionTypeEnum.REMOVE
                        , virtualServer.getModelKey(), customerId, sdms);
            }
            virtualServer.setPool(poolRef);

            Reference poolGroupRef = getPoolGroupRef(obj, customerId, managerId, virtualServer.getModelKey().getKey(),
                    virtualServer.getVendorId(), sdms);
            // Same ADD/REMOVE rule as for pools, but each pool group is expanded into updates on
            // its member pools.
            if(poolGroupRef != null) {
                setVSToPoolGroupRef(poolGroupRef, customerId, FieldUpdateData.ActionTypeEnum.ADD,
                        virtualServer.getModelKey(), sdms);
            }
            Reference oldPoolGroupRef = virtualServer.getPoolGroupRef();
            if(oldPoolGroupRef != null && (poolGroupRef == null || !oldPoolGroupRef.getModelKey()
                    .equals(poolGroupRef.getModelKey()))) {
                setVSToPoolGroupRef(oldPoolGroupRef, customerId, FieldUpdateData.ActionTypeEnum.REMOVE,
                        virtualServer.getModelKey(), sdms);
            }
            virtualServer.setPoolGroupRef(poolGroupRef);

            // Without runtime data, the operation status, SE list and LB device are left as the
            // object already had them.
            JsonObject runtimeObject = getRuntimeObject(baseEntity);
            if(runtimeObject != null) {
                virtualServer.setOperationStatus(getOperationStatus(runtimeObject));
                processServiceEngines(runtimeObject, customerId, managerId, virtualServer);
            }
            // Must come after setCloudRef, because getLogicalRouterRef reads the cloud reference
            // from virtualServer.
            virtualServer.setLogicalRouterRef(getLogicalRouterRef(baseEntity, virtualServer, customerId));
            ret.add(virtualServer);
        } catch(Exception e) {
            logger.error("Error in mapping aci application profile", e);
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Returns null unless the cloud and its NSX manager reference load. It then uses only the
     * first associated entity keyed vrf_configuration: its JSON name plus the manager key form a
     * VRF query, and a reference is built only when exactly one model key matches. Zero or several
     * matches, or no such entry, give null.
     */
    private Reference getLogicalRouterRef(BaseEntity baseEntity, NSXALBVirtualServer virtualServer,
                                          int customerId) throws Exception {
        //	We will be using the VRF and NSX Manager to search for the Logical Router...
        Reference cloudRef = virtualServer.getCloudRef();
        if (cloudRef == null) return null;
        NSXALBCloud cloud = session.<NSXALBCloud>get(cloudRef.getModelKey(),
                com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
        logger.info("getLogicalRouterRef: {} -> {}", virtualServer.getVendorId(), cloudRef.getModelKey());
        if (cloud == null || cloud.getNsxManagerRef() == null) return null;
        logger.info("getLogicalRouterRef - 2: {} -> {}", virtualServer.getVendorId(), cloud.getNsxManagerRef().getModelKey());
        for (KeyValue kv: baseEntity.getAssociatedEntities()){
            String key   = kv.getKey();
            String value = kv.getValue();
            if ("vrf_configuration".equals(key)){
                JsonParser vrfParser = new JsonParser();
                JsonObject vrfObj = vrfParser.parse(value).getAsJsonObject();
                String vrfName = CommonUtils.getAsString(vrfObj, "name");
                String query = String.format(VRF_GET_QUERY, cloud.getNsxManagerRef().getModelKey(), vrfName);
                logger.info("getLogicalRouterRef - 3: {} -> {}", virtualServer.getVendorId(), query);
                // The query is evaluated as of the session's initialization time.
                Set<ModelKey> modelKeys = queryRunner.runQuery(query, searchUtils, customerId,
                        session.getSessionInitTime());
                if(NullOrEmpty.isTrue(modelKeys)) {
                    logger.info("ModelKeys for VRF through Query is empty");
                    return null;
                }
                if(modelKeys.size() != 1) {
                    logger.info("Unable to determine the modelKey for VRF through Query");
                    return null;
                }
                logger.info("getLogicalRouterRef - 4: {} -> {}", virtualServer.getVendorId(), modelKeys.toString());
                // The reference is labelled with the VRF name taken from the configuration.
                return Reference.createRef(modelKeys.iterator().next(), vrfName);
            }
        }
        return null;
    }

    /**
     * Queues one generic-reference message that adds or removes the virtual service's key in the
     * pool's virtServers field, depending on action. The message is keyed by the pool's model key
     * and vendor id and stamped with the inherited currentTime. If the pool cannot be loaded from
     * the session, nothing is queued and only a log line is written.
     */
    private void setVSToPool(ModelKey poolMK, FieldUpdateData.ActionTypeEnum action
            , ModelKey lbCoreVirtualServerMK, int customerId, List<SelfDescribingMessageDO> sdms ) throws ExecutionException, InterruptedException {
        NSXALBServerPool serverPool = session.<NSXALBServerPool>get(poolMK,
                com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
        if(serverPool == null) {
            logger.info("Unable to set/unset the virtual server reference {} as the pool entity {} is null",
                    lbCoreVirtualServerMK, poolMK);
            return;
        }

        List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
        fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(action,
                VIRTUAL_SERVERS_KEY, Lists.newArrayList(lbCoreVirtualServerMK.getKey())));
        sdms.add(GenericReferenceUtils
                .createGenericReferenceSDM(poolMK.getKey(), fieldUpdateDataList, customerId,
                        serverPool.getVendorId(),currentTime));
    }

    /**
     * Builds one ServiceEngineStateInfo per entry of each vip_summary element's service_engine
     * array; the list replaces the earlier SE list even when it is empty.
     */
    private void processServiceEngines(JsonObject obj, int customerId, String managerId,
                                       NSXALBVirtualServer virtualServer) throws ExecutionException, InterruptedException {
        logger.info("processServiceEngines - {}", virtualServer.getVendorId());
        JsonArray vipRuntimeArray = CommonUtils.getJsonArray(obj, "vip_summary");
        List<ServiceEngineStateInfo> seList = new ArrayList<>();
        for(JsonElement vipEle : CollectionUtils.emptyIfNull(vipRuntimeArray)) {
            JsonObject vipRuntimeObj = vipEle.getAsJsonObject();

            JsonArray seJsonArray = CommonUtils.getJsonArray(vipRuntimeObj, "service_engine");
            for(JsonElement ele : CollectionUtils.emptyIfNull(seJsonArray)) {
                JsonObject seObj = ele.getAsJsonObject();
                ServiceEngineStateInfo seInfo = new ServiceEngineStateInfo();
                // A missing primary flag counts as primary; standby defaults to false and
                // connected to true.
                Boolean isPrimary = CommonUtils.getAsBoolean(seObj, "primary", true);
                Reference seRef = null;
                String seGuid = CommonUtils.getAsString(seObj, "url");
                String seName = null;
                // The SE id is the text after /api/serviceengine/ in the url; for example, a url
                // ending in /api/serviceengine/se-1 gives se-1. That id is combined with managerId
                // into a guid, and the name is read from the session. Entries without such a url
                // are still added, with a null reference and name.
                if(NullOrEmpty.isFalse(seGuid) && seGuid.contains("/api/serviceengine/")) {
                    seGuid = seGuid.split("/api/serviceengine/")[1];
                    seRef = sessionUtils.createRef(customerId,
                            VMwareModelUtils.getObjectGuid(seGuid, managerId), ObjectType.NSX_ALB_SE);
                    seName = (String) session.retrieve(seRef.getModelKey(),
                            com.pelvanix.model.core.BaseCoreEntity.PropertyName._name.name()).get();
                }
                seInfo.setIsPrimary(isPrimary);
                seInfo.setIsStandBy(CommonUtils.getAsBoolean(seObj, "standby", false));
                seInfo.setIsConnected(CommonUtils.getAsBoolean(seObj, "connected", true));
                seInfo.setSeRef(seRef);
                seInfo.setName(seName);
                seList.add(seInfo);
                // Each primary entry overwrites the LB device, so the last primary wins, even one
                // whose reference is null; with no primary entry the device is left unchanged.
                if(isPrimary) virtualServer.setLbDevice(seRef);
            }
        }
        virtualServer.setSeList(seList);
    }

    /**
     * Resolves the parent through the inherited getObjectRef, reading vh_parent_vs_ref and
     * stripping the /api/virtualservice/ path prefix.
     */
    protected Reference getParentVSRef(JsonObject configObj, int customerId, String managerId, String srcMK,
                                       String hashKey, List<SelfDescribingMessageDO> sdms) throws Exception {
        return getObjectRef(configObj, customerId, managerId, srcMK, hashKey,
                "parentVSRef", "vh_parent_vs_ref", "/api/virtualservice/", ObjectType.NSX_ALB_VIRTUAL_SERVICE, sdms);
    }

    /**
     * Loads the pool group and applies the same action to every member that has a pool reference,
     * by calling setVSToPool once per member. Members without a pool reference are skipped with a
     * log line, and a group that cannot be loaded queues nothing.
     */
    protected void setVSToPoolGroupRef(Reference poolGroupRef, int customerId, FieldUpdateData.ActionTypeEnum action,
                                          ModelKey virtualServerMK, List<SelfDescribingMessageDO> sdms) throws Exception {
        NSXALBServerPoolGroup poolGroup = session.<NSXALBServerPoolGroup>get(poolGroupRef.getModelKey(),
                com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
        if(poolGroup == null) {
            logger.info("Unable to set/unset the virtual server reference {} as the pool group entity {} is null",
                    virtualServerMK, poolGroupRef.getModelKey());
            return;
        }
        List<ServerPoolInfo> poolInfos = poolGroup.getMembers();
        for(ServerPoolInfo poolInfo : poolInfos) {
            Reference poolRef = poolInfo.getPoolRef();
            if(poolRef == null) {
                logger.info("Unable to set/unset the virtual server reference {} as the pool ref is null",
                        virtualServerMK);
                continue;
            }
            setVSToPool(poolRef.getModelKey(), action, virtualServerMK, customerId, sdms);
        }
    }
}
