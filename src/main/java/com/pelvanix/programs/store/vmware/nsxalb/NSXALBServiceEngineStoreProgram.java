/*
 * Converts a service engine record, held as JSON text in the vendor entity, into a canonical
 * NSXALBServiceEngine in the session. transform parses the JSON, fills base properties and the
 * tenant, cloud and SE group references, then looks for the backing VM. It finds the VM by
 * querying for a VM whose IP matches a management vNIC IPv4 address and whose name equals the
 * engine's name. The VM found, or null, is passed to processMgmtAndDataVnics, which links each
 * vNIC entry to the VM's own vNIC references by name. searchUtils is only built in doStart, so
 * transform depends on doStart having run first.
 */
package com.pelvanix.programs.store.vmware.nsxalb;

import com.google.common.base.Throwables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.nsxalb.NSXALBServiceEngine;
import com.pelvanix.model.core.nsxalb.SEVnicStateInfo;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBSEContainerType;
import com.pelvanix.model.vmware.nsxalb.NSXALBServiceEngineState;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.query.SearchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class NSXALBServiceEngineStoreProgram extends BaseNSXALBStoreConfigProgram {

    /**
     * The first placeholder takes an IPv4 address from the management vNIC and the second the
     * service engine's own name.
     */
    public static final String VMS_GET_QUERY = "vm where IP Address = '%s' and name = '%s'";
    
    private QueryRunner      queryRunner;
    /**
     * Null until doStart runs; getVMFromMgmtNic hands it to every lookup query.
     */
    private SearchUtils      searchUtils;
    
    public NSXALBServiceEngineStoreProgram() {
        this.queryRunner = new QueryRunner();
    }
    
    @Override
    protected boolean doStart() {
        super.doStart();
        // Built after super.doStart() because it is constructed from dataModel, schema,
        // configStore and esClient.
        this.searchUtils = new SearchUtils(dataModel, schema, configStore, null, esClient, false, true);
        return true;
    }
    
    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        BaseEntity baseEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();
            String managerId = CommonUtils.extractHostname(baseEntity.getManagerId());
            String guid = newObj.getObjectGuid();
            // Fetched or created by guid and canonical property, so later steps write onto the
            // session's object for this guid.
            NSXALBServiceEngine nsxalbse = (NSXALBServiceEngine) sessionUtils.getOrCreateObject(customerId, guid, ObjectType.NSX_ALB_SE, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            setBaseProperties(nsxalbse, obj, customerId, newObj, ObjectType.NSX_ALB_SE);
            nsxalbse.setVendor(VendorType.getNormalizedVendorName("vmware"));
            nsxalbse.setModel("NSX-ALB");
            // The tenant, cloud and SE group references are each resolved from the JSON with the
            // engine's model key, vendor id and the shared sdms list.
            Reference tenantRef = getTenantRef(obj, customerId, managerId, nsxalbse.getModelKey().getKey(), nsxalbse.getVendorId(), sdms);
            nsxalbse.setTenantRef(tenantRef);
            Reference cloudRef = getCloudRef(obj, customerId, managerId, nsxalbse.getModelKey().getKey(), nsxalbse.getVendorId(), sdms);
            nsxalbse.setCloudRef(cloudRef);
            Reference seGroupRef = getSEGroupRef(obj, customerId, managerId, nsxalbse.getModelKey().getKey(), nsxalbse.getVendorId(), sdms);
            nsxalbse.setSeGroupRef(seGroupRef);
            // The engine name doubles as the VM name in the query, so a VM is found only when both
            // the name and a management IPv4 address match; otherwise vmRef is null.
            VirtualMachineData vm = getVMFromMgmtNic(obj, customerId, nsxalbse.getName());
            Reference vmRef = vm != null ? Reference.createCanonicalRef(vm) : null;
            nsxalbse.setVmRef(vmRef);
            // A missing or empty enable_state is treated as SE_STATE_ENABLED before it is mapped
            // to the enum.
            String state = CommonUtils.getAsString(obj, "enable_state");
            if (NullOrEmpty.isTrue(state)) {
                state  = NSXALBServiceEngineState.SE_STATE_ENABLED.name();
            }
            nsxalbse.setState(NSXALBServiceEngineState.getState(state));
            // A missing or empty container_type falls back to CONTAINER_TYPE_HOST.
            String containerType = CommonUtils.getAsString(obj, "container_type");
            if (NullOrEmpty.isTrue(containerType)) {
                containerType = NSXALBSEContainerType.CONTAINER_TYPE_HOST.name();
            }
            nsxalbse.setContainerType(NSXALBSEContainerType.getContainerType(containerType));
            // Must run after the VM lookup, because vNIC references are resolved against that VM's
            // vNICs.
            processMgmtAndDataVnics(nsxalbse, vm, obj);
            JsonObject runtimeObject = getRuntimeObject(baseEntity);
            // Operation status is set only when a runtime object exists; otherwise the entity's
            // current value is left untouched.
            if (runtimeObject != null) {
                nsxalbse.setOperationStatus(getOperationStatus(runtimeObject));
            }
            ret.add(nsxalbse);
        } catch (Exception e) {
            logger.error("Error in mapping the nsx alb service engine entity", e);
            // Any failure is logged and rethrown unchecked, so the entity is never added to the
            // returned list.
            throw Throwables.propagate(e);
        }
        return ret;
    }
    
    /**
     * Replaces the engine's vNIC list: the management vNIC comes first when present, then each
     * data vNIC in array order. With a null VM, every entry still gets its interface and IP
     * details but no vNIC reference.
     */
    private void processMgmtAndDataVnics(NSXALBServiceEngine serviceEngine, VirtualMachineData vm, JsonObject obj) throws ExecutionException, InterruptedException {
        String vmName = null;
        Map<String, Reference> vnicNameToRefs = new HashMap<>();// vm can be null in certain case.
        if (vm != null) {
            vmName = vm.getName();
            // Each vNIC name is read from the session with a blocking get; if two vNICs share a
            // name, the later one wins in the map.
            for (Reference vnicRef : vm.getVnics()) {
                String vnicName = session.retrieve(vnicRef.getModelKey(), com.pelvanix.model.core.BaseCoreEntity.PropertyName._name.name()).get();
                vnicNameToRefs.put(vnicName, vnicRef);
            }
        }
        JsonObject mgmtNic = CommonUtils.getJsonObject(obj, "mgmt_vnic");
        List<SEVnicStateInfo> vnicList = new ArrayList<>();
        if (mgmtNic != null) {
            SEVnicStateInfo vnicInfo = getVnicStateInfoObj(mgmtNic, vmName, vnicNameToRefs);
            vnicList.add(vnicInfo);
        }
        JsonArray dataVnics = CommonUtils.getJsonArray(obj, "data_vnics");
        for (JsonElement ele : CollectionUtils.emptyIfNull(dataVnics)) {
            JsonObject dataVnicObj = ele.getAsJsonObject();
            SEVnicStateInfo vnicInfo = getVnicStateInfoObj(dataVnicObj, vmName, vnicNameToRefs);
            vnicList.add(vnicInfo);
        }
        serviceEngine.setVnicList(vnicList);
    }
    
    /**
     * vnicRef stays null when adapter is empty or when no VM vNIC has the derived name, which is
     * always the case when vmName is null.
     */
    private SEVnicStateInfo getVnicStateInfoObj(JsonObject obj, String vmName, Map<String, Reference> vnicNameToRefs) {
        SEVnicStateInfo vnicInfo = new SEVnicStateInfo();
        Reference vnicRef = null;
        String adaptor = CommonUtils.getAsString(obj, "adapter"); //This adaptor is interface name of VM.
        if (NullOrEmpty.isFalse(adaptor)) {
            // The lookup key is built from the adapter and VM name, so it must match the stored
            // _name format of the VM's vNICs.
            String vnicName = VMwareModelUtils.getObjectGuid(adaptor, vmName);
            vnicRef = vnicNameToRefs.get(vnicName);
        }
        vnicInfo.setVnicRef(vnicRef);
        vnicInfo.setInterfaceName(CommonUtils.getAsString(obj, "if_name")); // This is interface name of SE
        vnicInfo.setIsConnected(CommonUtils.getAsBoolean(obj, "connected"));
        // Absent flags default to not management and enabled; connected has no default and may
        // stay null.
        vnicInfo.setIsManagement(CommonUtils.getAsBoolean(obj, "is_mgmt", false));
        vnicInfo.setIsEnabled(CommonUtils.getAsBoolean(obj, "enabled", true));
        JsonArray vnicNetworks = CommonUtils.getJsonArray(obj, "vnic_networks");
        Set<IpAddress> ipAddresses = new HashSet<>();
        for (JsonElement ele : CollectionUtils.emptyIfNull(vnicNetworks)) {
            String ipAddress = getIPV4Address(ele.getAsJsonObject());
            if (NullOrEmpty.isFalse(ipAddress)) {
                // Each IPv4 address is stored as a /32 endpoint; the set drops duplicates, and
                // non-IPv4 or missing entries are skipped.
                ipAddresses.add(IpAddress.create(ipAddress, 32, IPAddressType.ENDPOINT));
            }
        }
        vnicInfo.setIpAddresses(ipAddresses);
        return vnicInfo;
    }
    
    /**
     * Tries each management vNIC network in order and returns the first VM that resolves; null
     * when there is no management vNIC or no address yields exactly one VM.
     */
    private VirtualMachineData getVMFromMgmtNic(JsonObject obj, int customerId, String vmName) throws Exception {
        JsonObject mgmtNic = CommonUtils.getJsonObject(obj, "mgmt_vnic");
        if (mgmtNic == null) {
            logger.warn("Unable to find vm as the management nic is null");
            return null;
        }
        JsonArray vnicNetworks = CommonUtils.getJsonArray(mgmtNic, "vnic_networks");
        for (JsonElement ele : CollectionUtils.emptyIfNull(vnicNetworks)) {
            String ipAddress = getIPV4Address(ele.getAsJsonObject());
            if (NullOrEmpty.isTrue(ipAddress)) {
                continue;
            }
            String query = String.format(VMS_GET_QUERY, ipAddress, vmName);
            // The query is evaluated as of the session's init time, keeping results consistent
            // with the rest of the session.
            Set<ModelKey> modelKeys = queryRunner.runQuery(query, searchUtils, customerId, session.getSessionInitTime());
            if (NullOrEmpty.isTrue(modelKeys)) {
                logger.info("ModelKeys for VM's through Query is empty");
                continue;
            }
            // Several matches are ambiguous. For example, two VMs with the same IP and name are
            // skipped, and the next network address is tried.
            if (modelKeys.size() != 1) {
                logger.info("Unable to determine the modelKey for VM's through Query");
                continue;
            }
            VirtualMachineData vm = session.<VirtualMachineData>get(modelKeys.iterator().next(), com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vm != null) {
                return vm;
            }             
        }
        return null;
    }
    
    /**
     * Walks ip, then ip_addr, then addr, and returns null at the first missing level or when the
     * value is not IPv4, so IPv6 entries are ignored.
     */
    private String getIPV4Address(JsonObject obj) {
        JsonObject ipObj = CommonUtils.getJsonObject(obj, "ip");
        if (ipObj == null) {
            logger.info("ip object is null while processing the vnic object");
            return null;
        }
        JsonObject ipAddressObj = CommonUtils.getJsonObject(ipObj, "ip_addr");
        if (ipAddressObj == null) {
            logger.info("Can't determine the ip address from {} as ip_addr object is null", ipObj);
            return null;
        }
        String ipAddress = CommonUtils.getAsString(ipAddressObj, "addr");
        if (NullOrEmpty.isTrue(ipAddress) || !IpAddress.isIpV4(ipAddress)) {
            logger.info("Can't determine the ip address {} as ipAddress object is null or not in IPV4 format", ipAddress);
            return null;
        }
        return ipAddress;
    }
}
