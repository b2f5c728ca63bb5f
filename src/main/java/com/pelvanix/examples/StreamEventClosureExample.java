package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.grid.sdmgraph.SDMGraphRunner;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.store.vmware.StreamBasedEventGenerationProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.nsx.HostStatusCLIStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.utils.StreamBasedEventHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Does the part of the caller of {@link StreamBasedEventHelper} (which closes the stream-based
 * events of an entity, e.g. one that is gone): runs the vCenter, host and host status store
 * programs and the stream-based event program through the start on examples/host-status.sdm.txt,
 * so that host esx1 has an open HostUnHealthyEvent; then asks the helper for the SDMs that close
 * the host's events, prints them, and runs them through the stream-based event program.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.StreamEventClosureExample</pre>
 */
public class StreamEventClosureExample {

    static final String INPUT = "examples/host-status.sdm.txt";
    static final int CUSTOMER = 2095;

    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final SDMGraphRunner runner;

    StreamEventClosureExample(PrintStream programOutput) throws Exception {
        runner = new SDMGraphRunner(programOutput);
        for (String program : new String[] {VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                HostStatusCLIStoreProgram.class.getName() + "=HostStatus",
                StreamBasedEventGenerationProgram.class.getName() + "=com.pelvanix.model.event.CustomEventOpenClose"}) {
            runner.start(program, SDMGraphRunner.readProperties(new File("examples/run.properties")));
        }
    }

    /** @return the host esx1 stored by the run */
    ModelKey host() throws Exception {
        return new ModelKey(CUSTOMER, ObjectType.HOST.getNumber(),
                store.getObjectId(CUSTOMER, "[vc1.example.net]-[host-10]").get(), false);
    }

    /** @return the open stream-based HostUnHealthyEvents of the host */
    Set<IEvent> openEvents(ModelKey host) throws Exception {
        return new EventManager(store).getEventWithBookmarkKey(CUSTOMER, StreamBasedEventGenerationProgram.DEFAULT_NAMESPACE,
                host.getKey() + "-" + ObjectType.HostUnHealthyEvent.getNumber());
    }

    /** @return the SDMs that close the host's events */
    List<SelfDescribingMessageDO> closingSDMs(ModelKey host) {
        return new ArrayList<>(new StreamBasedEventHelper().getSDMsToCloseEvents(host, store,
                Clock.instance().getCurrentTimeMillis()));
    }

    public static void main(String[] args) throws Exception {
        StreamEventClosureExample example = new StreamEventClosureExample(new PrintStream(
                new java.io.ByteArrayOutputStream()));
        example.runner.run(SDMGraphRunner.readSDMs(new File(INPUT)));
        ModelKey host = example.host();
        for (IEvent event : example.openEvents(host)) {
            System.out.println("# open on " + host + ": " + event.getModelKey() + " "
                    + ObjectType.valueOf(event.getModelKey().getObjectType()));
        }
        List<SelfDescribingMessageDO> sdms = example.closingSDMs(host);
        System.out.println("# SDMs to close the events of " + host + ": " + sdms.size());
        for (SelfDescribingMessageDO sdm : sdms) {
            System.out.println("# " + sdm.getType() + ": " + com.google.protobuf.TextFormat.printer().shortDebugString(
                    CustomEventInfo.parseFrom(sdm.getPayloads(0))));
        }
        example.runner.run(sdms);
        System.out.println("# open on " + host + " after they ran: " + example.openEvents(host).size());
        System.exit(example.runner.failures() == 0 ? 0 : 1);
    }
}
