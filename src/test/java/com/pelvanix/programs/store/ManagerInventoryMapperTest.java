/*
 * Maps an L3 switch manager to its inventories with ManagerInventoryMapper, backed by an empty
 * in-memory config store and the data model loaded from resources. The test expects one inventory
 * reference per switch device class, with a guid built from the device class name and the manager
 * id and an inventory object type to match. It also expects a second call for the same manager to
 * give an equal set.
 */
package com.pelvanix.programs.store;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

public class ManagerInventoryMapperTest {

    @Test
    public void anL3SwitchManagerHoldsTheInventoriesTheSwitchMappersFileDevicesUnder() {
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        ManagerInventoryMapper mapper = new ManagerInventoryMapper(store, DataModelFactory.createFromResources());

        Set<Reference> inventories = mapper.map(1, ObjectType.L3SWITCH_MANAGER, "switch-manager-1");

        // A TreeMap sorts by guid, so the comparison does not depend on the iteration order of the
        // returned set.
        Map<String, Integer> typeByGuid = new TreeMap<>();
        for (Reference inventory : inventories) {
            typeByGuid.put(inventory.getObjectGuid(), inventory.getModelKey().getObjectType());
        }
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("Inventory:com.pelvanix.model.core.L3SwitchDevice.inventory:switch-manager-1",
                ObjectType.CISCO_L3SWITCH_DEVICE_INVENTORY.getNumber());
        expected.put("Inventory:com.pelvanix.model.core.N5KSwitchDevice.inventory:switch-manager-1",
                ObjectType.CISCO_N5K_DEVICE_INVENTORY.getNumber());
        assertEquals(expected, typeByGuid);
        // The same manager gets the same inventory objects again.
        assertEquals(inventories, mapper.map(1, ObjectType.L3SWITCH_MANAGER, "switch-manager-1"));
    }
}
