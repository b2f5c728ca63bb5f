package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.IdEntityAssociateService;
import com.pelvanix.programs.utils.ModelCreator;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Does the part of the callers of two services that link entities in the in-memory store:
 * {@link ModelCreator} creates the VMs web-1 and web-2 and the host esx1 by name and points each
 * VM's host at esx1; {@link IdEntityAssociateService} then associates both VMs with one device id
 * (a BIOS UUID their manager reports twice), reads the association back, removes web-2 from it and
 * reads it again.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.EntityAssociationExample</pre>
 */
public class EntityAssociationExample {

    static final String UUID = "4211-aa01";

    final int customerId;
    final long time = Clock.instance().getCurrentTimeMillis() - 60_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final ChangeEventQueue changes = new ChangeEventQueue();
    final IdEntityAssociateService associations = new IdEntityAssociateService(store, changes);

    EntityAssociationExample(int customerId) {
        this.customerId = customerId;
        DataModelFactory.createFromResources();
    }

    /** Creates web-1 and web-2 on host esx1. */
    void createVms() throws Exception {
        new ModelCreator(store, changes).records(customerId, time, Arrays.asList(
                ModelCreator.Relation.rel(ObjectType.VM, "web-1", ObjectType.HOST, "esx1", "host"),
                ModelCreator.Relation.rel(ObjectType.VM, "web-2", ObjectType.HOST, "esx1", "host")));
    }

    VirtualMachineData vm(String name) throws Exception {
        return ConfigStoreUtils.retrieveCanonicalObject(store, ModelKey.create(customerId, ObjectType.VM.getNumber(),
                store.getObjectId(customerId, name).get()), VirtualMachineData.class, time).get();
    }

    /** @return the names of the entities associated with the UUID at the time */
    Set<String> associated(long at) throws Exception {
        Set<String> names = new TreeSet<>();
        for (Reference ref : associations.getAssociatedReferences(customerId, at, UUID, ObjectType.VM, "vc1")) {
            names.add(ConfigStoreUtils.retrieveCanonicalObject(store, ref.getModelKey(), BaseDataEntity.class, at).get()
                    .getName());
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        EntityAssociationExample example = new EntityAssociationExample(2105);
        example.createVms();
        VirtualMachineData web1 = example.vm("web-1");
        VirtualMachineData web2 = example.vm("web-2");
        System.out.println("# web-1 on " + web1.getHost().getObjectGuid() + ", web-2 on " + web2.getHost().getObjectGuid());

        Reference manager = new Reference(ModelKey.create(example.customerId, ObjectType.VC_MANAGER.getNumber(),
                example.store.getOrCreateObjectId(example.customerId, "vc1").get()));
        Reference association = example.associations.add(example.customerId, example.time + 1, web1.getModelKey(),
                manager, "vc1", UUID);
        example.associations.add(example.customerId, example.time + 1, web2.getModelKey(), manager, "vc1", UUID);
        System.out.println("# " + UUID + " (" + association.getModelKey() + ") stands for "
                + example.associated(example.time + 1));
        example.associations.remove(example.customerId, example.time + 2, web2.getModelKey(), "vc1", UUID);
        System.out.println("# after removing web-2: " + example.associated(example.time + 2));
        System.exit(0);
    }
}
