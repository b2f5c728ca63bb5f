package com.pelvanix.programs.security.sdmgenerator;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

/**
 * The vnic inventory of a vCenter ("Inventory:VNIC:&lt;vCenter&gt;", of type VNIC_INVENTORY): the
 * vnics of its VMs, which no collector reports. The GO/vnic translation's full run reads it through
 * the manager's inventories (see {@link VnicChangeGenerator#getVnicMksFromInv}); like the device
 * inventories the veriflow programs keep, it is made by the program that reads it, here from the
 * vnics stored under the manager at the session's time.
 */
public class VnicInventoryUtils {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /** Stores the vCenter's vnic inventory anew and references it from the vCenter; other managers have none. */
    public static void updateVnicInventory(ISession session, ModelKey managerMk) throws Exception {
        if (managerMk.getObjectType() != ObjectType.VC_MANAGER.getNumber()) {
            return;
        }
        BaseManager manager = (BaseManager) session.get(managerMk, CANONICAL).get();
        if (manager == null) {
            return;
        }
        int customerId = managerMk.getCustomerId();
        String guid = ModelUtils.getInventoryGuid(ObjectType.VNIC, manager.getObjectGuid());
        ModelKey inventoryMk = new SessionUtils(session).getOrCreateModelKey(customerId, guid, ObjectType.VNIC_INVENTORY);
        Inventory.Builder inventory = Inventory.newBuilder().setModelKey(inventoryMk.getKey())
                .setManagerKey(managerMk.getKey());
        for (ModelKey vnicMk : session.getAllModelKeys(customerId, ObjectType.VNIC, CANONICAL).get()) {
            BaseDataEntity vnic = (BaseDataEntity) session.get(vnicMk, CANONICAL).get();
            if (vnic != null && vnic.getManager() != null && managerMk.equals(vnic.getManager().getModelKey())) {
                inventory.addMemberModelKey(vnicMk.getKey());
            }
        }
        InventoryData inventoryData = new InventoryData();
        inventoryData.setModelKey(inventoryMk);
        inventoryData.setObjectGuid(guid);
        inventoryData.setManager(Reference.createRef(managerMk, manager.getObjectGuid(), CANONICAL));
        inventoryData.setEntityType(InventoryData.createEntityType(ObjectType.VNIC));
        inventoryData.setInventory(inventory.build());
        session.store(customerId, CANONICAL, inventoryData, null);
        if (manager.addInventory(Reference.createRef(inventoryMk, guid, CANONICAL))) {
            session.store(customerId, CANONICAL, manager, null);
        }
    }
}
