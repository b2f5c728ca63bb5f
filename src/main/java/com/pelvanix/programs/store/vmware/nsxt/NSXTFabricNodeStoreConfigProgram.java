/*
 * Turns a stored NSX-T fabric node record into an NSXTFabricNode entity plus whatever related
 * entities NSXTNodeStoreUtils appends. The record's JSON is read twice: once through the shared
 * Jackson mapper into the typed Node to get its id, and once with Gson into a tree that
 * NSXTNodeStoreUtils reads from. Key/value pairs associated with the record supply the compute
 * manager, host id and VM flag that processFNProperties needs after attachFNProperties has filled
 * in the base properties.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.nsx.model.Node;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.modelnew.core.NSXTFabricNode;

import java.util.ArrayList;
import java.util.List;

public class NSXTFabricNodeStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Overwritten at the start of every transform call and read by the rest of that call.
     */
    private int customerId;
    private String entityId;
    private String managerId;

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj,
                                      int customerId, List sdms) {
        // Runs before the enableKvm, enableBm and breakVcDependency values are passed to
        // NSXTNodeStoreUtils below.
        loadFeatureFlags(customerId);

        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        this.customerId = customerId;
        this.entityId = nsxtEntity.getEntityId();
        logger.debug("Starting transform for {} customerId {}", entityId, this.customerId);
        Node vendorObject;
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper
                .getNSXTCustomMapper();
        try {
            vendorObject = mapper.readValue(
                    nsxtEntity.getEntityData(), Node.class);
        } catch (Exception e) {
            // Logs which record failed, then rethrows unchecked, so no entities are produced for
            // it.
            logger.warn("Unable to parse Fabric Node from JSON data for {} customerId {}", entityId, this.customerId);
            throw Throwables.propagate(e);
        }

        managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        String entityData = nsxtEntity.getEntityData();
        JsonParser parser = new JsonParser();
        JsonObject node = parser.parse(entityData)
                .getAsJsonObject();
        NSXTNodeStoreUtils nodeStoreUtils = new NSXTNodeStoreUtils(
                node, entityId, managerId, this.customerId, sessionUtils, session,
                enableKvm, enableBm, breakVcDependency);

        // The GUID pairs the vendor node id with the manager hostname extracted above.
        String nodeGuid = new GenericGuid(vendorObject.getId(), managerId).getGuid();
        try {
            NSXTFabricNode fabricNode = (NSXTFabricNode)sessionUtils.getOrCreateObject(this.customerId, nodeGuid,
                    ObjectType.NSXT_FABRIC_NODE, BaseCoreEntity.PropertyName._canonical.name());
            nodeStoreUtils.attachFNProperties(fabricNode, getManagerRef(newObj, customerId));
            List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();
            String computeManager = null;
            String hostMoid = null;
            boolean hasVm = false;
            for (KeyValue kv : kvs) {
                String value = kv.getValue();
                // Null or empty values are skipped, so an empty has_vm leaves hasVm false and an
                // empty managed_by_server leaves computeManager null.
                if (NullOrEmpty.isTrue(value)) {
                    continue;
                }
                String key = kv.getKey();
                switch (key) {
                    case "managed_by_server":
                        computeManager = value;
                        break;
                    case "discovered_node_id":
                        // Keeps the text after the first colon, so "abc:host-12" gives "host-12";
                        // with no colon, indexOf returns -1 and the whole value is kept.
                        hostMoid = value.substring(value.indexOf(':') + 1);
                        break;
                    case "has_vm":
                        // Only the exact lowercase string true sets the flag; if a key repeats,
                        // the last non-empty value wins.
                        hasVm = value.equals("true");
                        break;
                }
            }
            // Receives ret to append to; the fabric node is added afterwards, so it follows
            // anything added here.
            nodeStoreUtils.processFNProperties(fabricNode, computeManager, hostMoid, hasVm, sdms, ret);
            ret.add(fabricNode);
        } catch (Exception e) {
            logger.error("Error in mapping NSXT Fabric Node", e);
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
