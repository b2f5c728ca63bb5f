/*
 * Keeps one inventory record per NSX-T transport node that lists the model keys of the node's
 * local members. Each call finds or creates the record, builds a change message from the stored
 * member list and the new one, replaces the member list, and then stores the record, or deletes it
 * when the new member set is empty.
 */
package com.pelvanix.programs.veriflow;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VFDeviceInventoryUtils {
    private static final Logger logger = LoggerFactory.getLogger(VFDeviceInventoryUtils.class.getName());
    private SessionUtils sessionUtils;
    private ISession session;
    private InventoryUtils inventoryUtils;

    /**
     * Both helpers are built on the same session as the one used directly here.
     */
    public VFDeviceInventoryUtils(ISession session) {
        this.session = session;
        sessionUtils = new SessionUtils(session);
        inventoryUtils = new InventoryUtils(session);
    }

    public Optional<SelfDescribingMessageDO> handleTransportNodeInventory(int customerId, Set<ModelKey> localInventory, NSXTTransportNode tn) throws Exception {
        // For a node GUID "g1", the inventory GUID is "g1-[VF_NSXT_TN_DEVICE_INVENTORY]", so each
        // node always maps to the same inventory model key.
        String inventoryGuid = String.format("%s-[%s]", tn.getObjectGuid(), ObjectType.VF_NSXT_TN_DEVICE_INVENTORY.name());
        ModelKey invMK = sessionUtils.getOrCreateModelKey(customerId, inventoryGuid, ObjectType.VF_NSXT_TN_DEVICE_INVENTORY);
        InventoryData inventoryData = session.<InventoryData>get(invMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        boolean inventoryDataExist = true;
        if(inventoryData == null) {
            logger.info("Inventory not stored yet. Creating inventory {}", invMK);
            inventoryData = new InventoryData();
            inventoryData.setName(tn.getName() + "-Inventory");
            inventoryData.setObjectGuid(inventoryGuid);
            inventoryData.setModelKey(invMK);
            inventoryDataExist = false;
        }
        // A change message is made only when a stored record already lists members. A new record,
        // or one with an empty list, returns Optional.empty().
        SelfDescribingMessageDO invChangeSdm = null;
        if(inventoryData.getInventory() != null && NullOrEmpty.isFalse(inventoryData.getInventory().getMemberModelKeyList())) {
            Set<ModelKey> oldMembers = inventoryData.getInventory().getMemberModelKeyList().stream().map(ModelKey::create).collect(Collectors.toSet());
            invChangeSdm = inventoryUtils.getInventoryChangeSDMForMks(oldMembers, localInventory, getClass().getName());
        }

        Inventory.Builder inventory = Inventory.newBuilder();
        inventory.setModelKey(invMK.getKey());
        inventory.setManagerKey(tn.getVendorId());
        for(ModelKey modelKey : localInventory) {
            inventory.addMemberModelKey(modelKey.getKey());
        }
        inventoryData.setInventory(inventory.build());
        // An empty local inventory deletes a record that already existed. A record that was just
        // created is never stored when empty.
        if (NullOrEmpty.isTrue(localInventory)) {
            if(inventoryDataExist) {
                session.delete(inventoryData, BaseCoreEntity.PropertyName._canonical.name(), null);
                logger.info("Deleting vf inventory data mk {} for transport node {}", invMK, tn.getModelKey());
            }
        } else {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), inventoryData, null);
        }
        return Optional.ofNullable(invChangeSdm);
    }
}
