package com.pelvanix.examples;

import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.security.sdmpublisher.ChangeRePublisher;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Does the part of the caller of {@link ChangeRePublisher} (a change event processor of the change
 * processor program) on the in-memory store: stores VM web-1 under vCenter vc-1, then a second
 * version of it with a vnic, the way the vCenter store programs store them, and hands the change
 * events the store made to the re-publisher, which re-publishes the change of the VM's vnics as a
 * "vm.vnic" change SDM hashed by the VM's vCenter.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.ChangeRePublisherExample</pre>
 */
public class ChangeRePublisherExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final long time = Clock.instance().getCurrentTimeMillis() - 60_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final DataModel dataModel = DataModelFactory.createFromResources();
    final ChangeEventQueue changes = new ChangeEventQueue();

    ChangeRePublisherExample(int customerId) {
        this.customerId = customerId;
    }

    private ISession session(long at) {
        return SessionFactory.getInstance().getInitTimeSession(store, dataModel, at, changes);
    }

    /** Stores web-1 under vc-1, and a minute later with a vnic; @return the change events of the second store */
    List<ChangeEvent> storeVmAndAddVnic() throws Exception {
        ISession first = session(time);
        SessionUtils sessionUtils = new SessionUtils(first);
        BaseDataEntity vc = sessionUtils.getOrCreateObject(customerId, "vc-1", ObjectType.VC_MANAGER, CANONICAL);
        vc.setName("vc-1");
        first.store(customerId, CANONICAL, vc, DebugContext.create("example"));
        VirtualMachineData vm = sessionUtils.getOrCreateObject(customerId, "vc-1:vm-100", ObjectType.VM, CANONICAL);
        vm.setName("web-1");
        vm.setManager(Reference.createCanonicalRefWithName(vc));
        first.store(customerId, CANONICAL, vm, DebugContext.create("example"));
        changes.drain();

        ISession second = session(time + 60_000);
        VirtualMachineData changed = new SessionUtils(second).getOrCreateObject(customerId, "vc-1:vm-100", ObjectType.VM,
                CANONICAL);
        changed.setVnics(new HashSet<>());
        changed.getVnics().add(new SessionUtils(second).createRef(customerId, "vc-1:vm-100:4000", ObjectType.VNIC));
        second.store(customerId, CANONICAL, changed, DebugContext.create("example"));
        return changes.drain();
    }

    /** @return the SDMs the re-publisher makes of the change events */
    List<SelfDescribingMessageDO> republish(List<ChangeEvent> events) throws Exception {
        ChangeRePublisher publisher = new ChangeRePublisher();
        List<SelfDescribingMessageDO> out = new ArrayList<>();
        for (ChangeEvent event : events) {
            publisher.process(event, store, dataModel, out);
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        ChangeRePublisherExample example = new ChangeRePublisherExample(2108);
        List<ChangeEvent> events = example.storeVmAndAddVnic();
        System.out.println("# change events of web-1: " + events.size());
        for (SelfDescribingMessageDO sdm : example.republish(events)) {
            System.out.println("# re-published " + sdm.getType() + " hash key " + sdm.getHashKey() + ": "
                    + TextFormat.printer().shortDebugString(ChangeEvent.parseFrom(sdm.getPayloads(0))));
        }
        System.exit(0);
    }
}
