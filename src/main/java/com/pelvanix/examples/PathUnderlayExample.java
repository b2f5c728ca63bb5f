package com.pelvanix.examples;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvanix.grid.sdmgraph.SDMGraphRunner;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.eip.Layer2EndpointIPEntityUpdateProgram;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.vmware.Layer2MessageType;
import com.pelvanix.programs.layer2.vmware.Layer2NumberedNetworkInterfacesComputationProgram;
import com.pelvanix.programs.layer2.vmware.VmwareL2CreationProgram;
import com.pelvanix.programs.layer2.vmware.dvs.DVSProcessorProgram;
import com.pelvanix.programs.layer3.L3DomainLifeCycleManagementProgram;
import com.pelvanix.programs.layer3.Layer3GraphComputationTimedProgram;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualPortgroupStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.DistributedVirtualSwitchStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.HostStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.programs.topology.PathUnderlayService;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the part of the caller of the VM-to-VM underlay ({@link PathUnderlayService}): runs through
 * the start, on examples/vm-to-vm.sdm.txt, the vCenter store programs (two hosts, a distributed
 * switch and its VLAN portgroup, the VMs web-1 on esx1 and db-1 on esx2), the layer-2 programs on the
 * key sprayer's keys (the portgroup's, then its VLAN network's) and the layer-3 programs that build
 * the routing graph and its domain, as Layer3ProgramsTest chains them; then asks the service for the
 * underlay from web-1 to db-1 and prints it in order, each VM with the addresses of its interfaces.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.PathUnderlayExample</pre>
 */
public class PathUnderlayExample {

    static final String INPUT = "examples/vm-to-vm.sdm.txt";
    static final int CUSTOMER = 2130;
    static final String VC = "vc1.example.net";
    static final String SPRAY = Layer2MessageType.SPRAY_VLAN_L2_NETWORK.getMsgType();
    static final String EIP_KEY = "Layer2EndpointIPEntityUpdateProgram.K.VLAN_L2_NETWORK";

    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final SDMGraphRunner runner;

    PathUnderlayExample(PrintStream programOutput) throws Exception {
        runner = new SDMGraphRunner(programOutput);
        for (String program : new String[] {VcManagerConfigStoreProgram.class.getName() + "=VCManager",
                HostStoreConfigProgram.class.getName() + "=HostSystem",
                DistributedVirtualSwitchStoreConfigProgram.class.getName() + "=VmwareDistributedVirtualSwitch",
                DistributedVirtualPortgroupStoreConfigProgram.class.getName() + "=DistributedVirtualPortgroup",
                VirtualMachineStoreConfigProgram.class.getName() + "=VirtualMachine",
                DVSProcessorProgram.class.getName() + "=" + DVSProcessorProgram.DVPG_CREATE_SDM_TYPE,
                VmwareL2CreationProgram.class.getName() + "=KeyMessage",
                Layer2NumberedNetworkInterfacesComputationProgram.class.getName() + "=" + SPRAY,
                Layer3GraphComputationTimedProgram.class.getName(),
                L3DomainLifeCycleManagementProgram.class.getName() + "=com.pelvanix.model.change.L3NetworkChange",
                Layer2EndpointIPEntityUpdateProgram.class.getName() + "=" + EIP_KEY}) {
            runner.start(program, SDMGraphRunner.readProperties(new File("examples/run.properties")));
        }
    }

    private SessionUtils utils() {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store,
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
    }

    /** @return the SDM of the type whose payload is the entity's key, as the key sprayer sends it */
    private static SelfDescribingMessageDO key(String type, ModelKey key) {
        long time = System.currentTimeMillis();
        return SelfDescribingMessageDO.newBuilder().setCustomerId(key.getCustomerId()).setSourceId("ChangedObjectsKeySprayer")
                .setTimestamp(time).setHashKey(key.getKey()).setType(type).addPayloads(KeyMessage.newBuilder()
                        .setKey(key.getKey()).setTimeinstant(time).build().toByteString()).build();
    }

    /** Runs the input, then the portgroup's key and the VLAN network's keys, as the key sprayer sends them. */
    void run() throws Exception {
        runner.run(SDMGraphRunner.readSDMs(new File(INPUT)));
        runner.run(Collections.singletonList(key("KeyMessage", utils().getModelKey(CUSTOMER,
                VMwareModelUtils.getDVPGPortKeyGuid("dvportgroup-20", VC), ObjectType.DVPG))));
        ModelKey l2 = utils().getModelKey(CUSTOMER, Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, "10"), ObjectType.VLAN_L2_NETWORK);
        runner.run(Collections.singletonList(key(SPRAY, l2)));
        runner.run(Collections.singletonList(key(EIP_KEY, l2)));
    }

    /** @return the VM of the vCenter's managed object id (e.g. vm-100) */
    ModelKey vm(String mor) throws Exception {
        return utils().getModelKey(CUSTOMER, VMwareModelUtils.getObjectGuid(mor, VC), ObjectType.VM);
    }

    /** @return the underlay from one VM to the other, in order, as "name (address, ...)" */
    List<String> underlay(ModelKey src, ModelKey dst) throws Exception {
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(store,
                DataModelFactory.createFromResources(), System.currentTimeMillis(), new ChangeEventQueue());
        List<String> path = new ArrayList<>();
        for (EntityKeyName vm : new PathUnderlayService(session, DataModelFactory.createFromResources(),
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null), CUSTOMER,
                ConfigIndexerFactory.getOrCreateEsClient(store)).getUnderlayRelations(new EntityKeyName(src.getKey(), null),
                        new EntityKeyName(dst.getKey(), null))) {
            List<String> ips = new ArrayList<>();
            for (JsonNode nic : new ObjectMapper().readTree((String) vm.getPropertyBag().getProperty("interfaces"))) {
                ips.add(nic.get("ip").asText());
            }
            path.add(vm.getName() + " (" + String.join(", ", ips) + ")");
        }
        return path;
    }

    public static void main(String[] args) throws Exception {
        PathUnderlayExample example = new PathUnderlayExample(new PrintStream(new java.io.ByteArrayOutputStream()));
        example.run();
        System.out.println("# underlay from web-1 to db-1: " + String.join(" -> ",
                example.underlay(example.vm("vm-100"), example.vm("vm-101"))));
        System.exit(example.runner.failures() == 0 ? 0 : 1);
    }
}
