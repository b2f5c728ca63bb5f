package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.programs.consistency.inventory.InventoryEntityConsistencyChecker;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Does the part of the caller of the inventory consistency checker
 * ({@link InventoryEntityConsistencyChecker}) on the in-memory store: stores a vCenter with three
 * VMs, ten minutes ago, and its VM inventory listing only two of them, the way the vCenter store
 * programs store them; then asks the checker which VMs, five minutes ago, were in no inventory.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.InventoryConsistencyExample</pre>
 */
public class InventoryConsistencyExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final long stored = Clock.instance().getCurrentTimeMillis() - 600_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final DataModel dataModel = DataModelFactory.createFromResources();
    final InventoryEntityConsistencyChecker checker = new InventoryEntityConsistencyChecker(store, dataModel,
            new SearchUtils(dataModel, AnnotationSchemaFactory.getSchema(), store,
                    MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
                    ConfigIndexerFactory.getOrCreateEsClient(store), false));
    final ISession session;

    InventoryConsistencyExample(int customerId) {
        this.customerId = customerId;
        session = SessionFactory.getInstance().getInitTimeSession(store, dataModel, stored, new ChangeEventQueue());
    }

    /** Stores vc-1 with web-1, web-2 and db-1; its VM inventory lists web-1 and web-2 only. */
    void storeInventory() throws Exception {
        SessionUtils sessionUtils = new SessionUtils(session);
        com.pelvanix.model.core.BaseManager vc = sessionUtils.getOrCreateObject(customerId, "vc-1", ObjectType.VC_MANAGER,
                CANONICAL);
        // a new object has no model key until stored: the inventory names the manager's first
        vc.setModelKey(sessionUtils.getOrCreateModelKey(customerId, "vc-1", ObjectType.VC_MANAGER));
        vc.setName("vc-1");
        Inventory.Builder members = Inventory.newBuilder().setManagerKey(vc.getModelKey().getKey());
        for (String name : new String[] {"web-1", "web-2", "db-1"}) {
            BaseDataEntity vm = sessionUtils.getOrCreateObject(customerId, "vc-1:" + name, ObjectType.VM, CANONICAL);
            vm.setName(name);
            vm.setManager(Reference.createCanonicalRefWithName(vc));
            session.store(customerId, CANONICAL, vm, DebugContext.create("example"));
            if (name.startsWith("web")) {
                members.addMemberModelKey(vm.getModelKey().getKey());
            }
        }
        InventoryData inventory = sessionUtils.getOrCreateObject(customerId, "vc-1:VM_INVENTORY",
                ObjectType.VM_INVENTORY, CANONICAL);
        inventory.setModelKey(sessionUtils.getOrCreateModelKey(customerId, "vc-1:VM_INVENTORY", ObjectType.VM_INVENTORY));
        inventory.setManager(Reference.createCanonicalRefWithName(vc));
        inventory.setEntityType(InventoryData.createEntityType(ObjectType.VM));
        inventory.setInventory(members.setModelKey(inventory.getModelKey().getKey()).build());
        session.store(customerId, CANONICAL, inventory, DebugContext.create("example"));
        vc.addInventory(Reference.createRef(inventory.getModelKey(), inventory.getObjectGuid(), CANONICAL));
        session.store(customerId, CANONICAL, vc, DebugContext.create("example"));
    }

    /** @return the names of the VMs that no inventory listed five minutes ago */
    Set<String> vmsInNoInventory() throws Exception {
        Map<ObjectType, Set<String>> missing = checker.process(customerId, Clock.instance().getCurrentTimeMillis(),
                Collections.singleton(ObjectType.VM), 300_000);
        Set<String> names = new TreeSet<>();
        for (String key : missing.getOrDefault(ObjectType.VM, Collections.emptySet())) {
            names.add(((BaseDataEntity) session.get(com.pelvanix.model.core.system.ModelKey.create(key), CANONICAL).get())
                    .getName() + " (" + key + ")");
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        InventoryConsistencyExample example = new InventoryConsistencyExample(2090);
        example.storeInventory();
        System.out.println("# VMs in no inventory: " + example.vmsInNoInventory());
        System.exit(0);
    }
}
