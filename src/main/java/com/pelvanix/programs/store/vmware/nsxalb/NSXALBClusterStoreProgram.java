/*
 * Turns one NSX ALB cluster entity into a cluster object plus one controller object for each
 * usable node. transform parses the entity JSON and fills the cluster's address, tenant, status,
 * controllers, inventory and version. getOrCreateController builds each controller from a node
 * entry. getNodeStatusById maps each management IP in the runtime object to a node state and role,
 * and transform looks that map up by each controller's IP. The returned list holds the controllers
 * in node order and the cluster last.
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
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.nsxalb.NSXALBCluster;
import com.pelvanix.model.core.nsxalb.NSXALBController;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.nsxalb.NSXALBCLusterNodeRole;
import com.pelvanix.model.vmware.nsxalb.NSXALBClusterNodeState;
import com.pelvanix.model.vmware.nsxalb.NSXALBClusterOperationalStatus;
import com.pelvanix.programs.store.ManagerInventoryMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

public class NSXALBClusterStoreProgram extends BaseNSXALBStoreConfigProgram {

    /**
     * Any failure is logged and rethrown unchecked through Throwables.propagate, so the caller
     * gets no partial list.
     */
    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<IEntity>();
        BaseEntity baseEntity = (BaseEntity) newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", baseEntity.getEntityId(), customerId);

        try {

            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(baseEntity.getEntityData()).getAsJsonObject();

            String managerId = CommonUtils.extractHostname(baseEntity.getManagerId());
            // The cluster is looked up by the manager's extracted hostname. This gives one cluster
            // per manager per customer, and later runs update the same object.
            NSXALBCluster cluster = (NSXALBCluster) sessionUtils.getOrCreateObject(customerId, managerId,
                    ObjectType.NSX_ALB_CLUSTER, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            setBaseProperties(cluster, obj, customerId, newObj, ObjectType.NSX_ALB_CLUSTER);
            String vip = CommonUtils.getAsString(obj, "virtual_ip");
            // When virtual_ip is absent or empty, the manager hostname stands in as the cluster
            // address. It is stored with prefix 32, that is, as a single host.
            if (NullOrEmpty.isTrue(vip)) {
                vip = managerId;
            }
            cluster.setIpAddress(IpAddress.create(vip, 32));

            String tenantGuid = CommonUtils.getAsString(obj, "tenant_uuid");
            Reference tenantRef = getTenantRef(tenantGuid, customerId, managerId, cluster.getModelKey().getKey(),
                    cluster.getVendorId(), sdms);
            cluster.setTenantRef(tenantRef);

            // The runtime object may be null. getClusterOperationStatus then yields null and
            // getNodeStatusById yields an empty map, so the steps below need no null check.
            JsonObject runtimeObject = getRuntimeObject(baseEntity);

            cluster.setOperationStatus(getClusterOperationStatus(runtimeObject));
            Map<String, Pair<NSXALBClusterNodeState, NSXALBCLusterNodeRole>> nodeIdToStates = getNodeStatusById(
                    runtimeObject);

            JsonArray nodes = CommonUtils.getJsonArray(obj, "nodes");
            Set<Reference> controllers = new HashSet<Reference>();
            // Nodes rejected by getOrCreateController (no ip object, or no IPv4 addr) go neither
            // into the returned list nor into the cluster's controllers. The HashSet collapses
            // duplicate references.
            for (JsonElement je : CollectionUtils.emptyIfNull(nodes)) {
                NSXALBController controller = getOrCreateController(je.getAsJsonObject(), managerId, customerId,
                        newObj);
                if (controller == null) {
                    continue;
                }
                String mgmtIP = controller.getIpAddress().getIpAddress();
                Pair<NSXALBClusterNodeState, NSXALBCLusterNodeRole> stateAndRole = nodeIdToStates.get(mgmtIP);
                if (stateAndRole != null) {
                    controller.setState(stateAndRole.getFirst());
                    controller.setRole(stateAndRole.getSecond());
                }
                ret.add(controller);
                controllers.add(Reference.createCanonicalRef(controller));
            }

            cluster.setControllers(controllers);

            ManagerInventoryMapper inventoryMapper = new ManagerInventoryMapper(configStore, dataModel);
            cluster.setInventorySet(inventoryMapper.map(customerId, ObjectType.NSX_ALB_CLUSTER, managerId));

            List<KeyValue> associatedEntities = baseEntity.getAssociatedEntities();
            // Only the "Cluster_Version" entry is read, and its value must parse as a JSON object
            // with a "Version" field. Other keys are ignored. If the key repeats, the last entry's
            // version wins.
            for (KeyValue kv : associatedEntities) {
                String key = kv.getKey();
                String value = kv.getValue();

                if ("Cluster_Version".equals(key)) {
                    JsonParser verParser = new JsonParser();
                    JsonObject verObj = verParser.parse(value).getAsJsonObject();
                    String version = CommonUtils.getAsString(verObj, "Version");
                    cluster.setVersion(version);
                }
            }

            ret.add(cluster);
        } catch (Exception e) {
            logger.error("Error in mapping nsx alb cluster entity", e);
            throw Throwables.propagate(e);
        }

        return ret;
    }

    /**
     * Returns null when the node has no "ip" object, or when its addr is empty or not IPv4.
     * Otherwise the controller's GUID comes from the IP and the manager, so the same IP under the
     * same manager always resolves to the same controller object.
     */
    private NSXALBController getOrCreateController(JsonObject node, String managerId, int customerId,
            BaseCoreEntity newObj) throws Exception {
        if (!node.has("ip")) {
            logger.warn("Not storing the controller as the node {} doesn't follow the ip object", node);
            return null;
        }

        String ipAddress = CommonUtils.getAsString(node.getAsJsonObject("ip"), "addr");
        if (NullOrEmpty.isTrue(ipAddress) || !IpAddress.isIpV4(ipAddress)) {
            logger.warn("Not storing the controller as it doesn't follow the Ipv4 address {}", ipAddress);
            return null;
        }

        String nodeGuid = VMwareModelUtils.getObjectGuid(ipAddress, managerId);
        NSXALBController controller = (NSXALBController) sessionUtils.getOrCreateObject(customerId, nodeGuid,
                ObjectType.NSX_ALB_CONTROLLER, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
        controller.setIpAddress(IpAddress.create(ipAddress, 32, IPAddressType.ENDPOINT));
        // The node's "name" and "vm_mor" fields feed the controller's base properties, unlike the
        // cluster, which uses the default overload.
        setBaseProperties(controller, node, "name", "vm_mor", customerId, newObj, ObjectType.NSX_ALB_CONTROLLER);

        String vmUid = CommonUtils.getAsString(node, "vm_uuid");
        // When the node carries a vm_uuid, a second GUID built from it is bound to the same
        // controller ID. The controller can then be found by VM identity as well as by IP. The
        // trailing get() waits for the store to finish before continuing.
        if (NullOrEmpty.isFalse(vmUid)) {
            String alternateGuid = VMwareModelUtils.getObjectGuid(vmUid, managerId);
            logger.info("Alternate guid for controller {}: {}", ipAddress, vmUid);
            configStore.associateGUIDWithId(customerId, alternateGuid, controller.getModelKey().getObjectId()).get();
        }

        // The VM is found by the controller's IP. When none is found, the VM reference is set to
        // null, which clears any earlier link.
        VirtualMachineData vm = getVMByIP(customerId, ipAddress, controller.getVendorId(), null);
        Reference vmRef = vm != null ? Reference.createRef(vm.getModelKey(), vm.getName()) : null;
        controller.setVmRef(vmRef);

        return controller;
    }

    /**
     * Returns null at each missing level: a null input, no "cluster_state" object, or an empty
     * "state" string. Otherwise the state text is mapped through
     * NSXALBClusterOperationalStatus.getStatus.
     */
    public NSXALBClusterOperationalStatus getClusterOperationStatus(JsonObject operationalStatusObj) {
        if (operationalStatusObj == null) {
            return null;
        }

        JsonObject stateObj = CommonUtils.getJsonObject(operationalStatusObj, "cluster_state");
        if (stateObj == null) {
            return null;
        }

        String state = CommonUtils.getAsString(stateObj, "state");
        if (NullOrEmpty.isTrue(state)) {
            return null;
        }

        return NSXALBClusterOperationalStatus.getStatus(state);
    }

    /**
     * Always returns a non-null map, which is empty for a null runtime object or an absent
     * "node_states" array. Entries without mgmt_ip are skipped. A repeated mgmt_ip overwrites the
     * earlier pair.
     */
    public Map<String, Pair<NSXALBClusterNodeState, NSXALBCLusterNodeRole>> getNodeStatusById(JsonObject runtimeObject) {
        Map<String, Pair<NSXALBClusterNodeState, NSXALBCLusterNodeRole>> nodeIdToStates = new HashMap<>();
        if (runtimeObject == null) {
            return nodeIdToStates;
        }

        JsonArray nodeStates = CommonUtils.getJsonArray(runtimeObject, "node_states");
        for (JsonElement je : CollectionUtils.emptyIfNull(nodeStates)) {
            JsonObject operationStatusObj = je.getAsJsonObject();
            if (operationStatusObj == null) {
                continue;
            }

            // The runtime object uses the management ip to associate a node
            // with its state
            String mgmtIP = CommonUtils.getAsString(operationStatusObj, "mgmt_ip");
            if (NullOrEmpty.isTrue(mgmtIP)) {
                continue;
            }

            String state = CommonUtils.getAsString(operationStatusObj, "state");
            // Each half of the pair is null when its field is empty. A node can therefore carry a
            // role without a state, or the reverse.
            NSXALBClusterNodeState nodeState = NullOrEmpty.isFalse(state) ? NSXALBClusterNodeState.getState(state)
                    : null;
            String role = CommonUtils.getAsString(operationStatusObj, "role");
            NSXALBCLusterNodeRole nodeRole = NullOrEmpty.isFalse(role) ? NSXALBCLusterNodeRole.getRole(role) : null;
            nodeIdToStates.put(mgmtIP, new Pair<NSXALBClusterNodeState, NSXALBCLusterNodeRole>(nodeState, nodeRole));
        }

        return nodeIdToStates;
    }

}
