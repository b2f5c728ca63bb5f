package com.pelvanix.examples;

import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.L2Bridge;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.layer2.L2BridgeGraphBuilder;
import com.pelvanix.programs.topology.UnderlayPathsComputationFunction;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * Does the part of the caller of the underlay path computation
 * ({@link UnderlayPathsComputationFunction}) on the in-memory store: stores two hosts on VLAN 100,
 * each with its host switch (a VMware host device layer-2 switch) and the switch's ports, an uplink
 * (vmnic0) and a VM port, as the vCenter store programs store them; then computes the underlay path
 * from the first host's switch to the second's and prints it, step by step by name. Last it stores
 * three layer-2 bridges and prints which of them the bridge graph ({@link L2BridgeGraphBuilder})
 * joins, by a VLAN network they both bridge.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.UnderlayPathsExample</pre>
 */
public class UnderlayPathsExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final long time = Clock.instance().getCurrentTimeMillis() - 60_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final DataModel dataModel = DataModelFactory.createFromResources();
    final ISession session;
    final SessionUtils sessionUtils;

    UnderlayPathsExample(int customerId) {
        this.customerId = customerId;
        session = SessionFactory.getInstance().getInitTimeSession(store, dataModel, time, new ChangeEventQueue());
        sessionUtils = new SessionUtils(session);
    }

    private <T extends BaseDataEntity> T object(String guid, ObjectType type, String name) throws Exception {
        T entity = sessionUtils.getOrCreateObject(customerId, guid, type, CANONICAL);
        entity.setName(name);
        return entity;
    }

    private void save(BaseDataEntity entity) throws Exception {
        session.store(customerId, CANONICAL, entity, DebugContext.create("example"));
    }

    /**
     * Stores a host with its switch on the VLAN network and the switch's uplink and VM port.
     *
     * @return the switch
     */
    ModelKey storeHost(String host, BaseDataEntity vlan) throws Exception {
        BaseDataEntity hostData = object("[vc1]-[" + host + "]", ObjectType.HOST, host);
        save(hostData);
        VmwareHostDeviceL2Switch dl2s = object("[vc1]-[" + host + "]-vSwitch0", ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH,
                host + " vSwitch0");
        dl2s.setHost(Reference.createCanonicalRefWithName(hostData));
        dl2s.addLayer2Network(Reference.createCanonicalRefWithName(vlan));
        SwitchPort uplink = object("[vc1]-[" + host + "]-vmnic0", ObjectType.SWITCH_PORT, host + " vmnic0");
        uplink.setUplink(true);
        save(uplink);
        SwitchPort vmPort = object("[vc1]-[" + host + "]-port-7", ObjectType.SWITCH_PORT, host + " port 7");
        save(vmPort);
        dl2s.addSwitchPortBase(Reference.createCanonicalRefWithName(vmPort));
        dl2s.addSwitchPortBase(Reference.createCanonicalRefWithName(uplink));
        dl2s.addUplinkPort(Reference.createCanonicalRefWithName(uplink));
        save(dl2s);
        return dl2s.getModelKey();
    }

    /** @return the switches of esx1 and esx2 */
    List<ModelKey> storeInventory() throws Exception {
        BaseDataEntity vlan = object("default-layer2-fabric:VLAN:100", ObjectType.VLAN_L2_NETWORK, "VLAN 100");
        save(vlan);
        List<ModelKey> switches = new ArrayList<>();
        switches.add(storeHost("esx1", vlan));
        switches.add(storeHost("esx2", vlan));
        return switches;
    }

    /**
     * Stores three layer-2 bridges: br-a bridges VLAN 100 and VLAN 200, br-b VLAN 200, br-c VLAN 300.
     *
     * @return the edges of the bridge graph ({@link L2BridgeGraphBuilder}), as "name - name"
     */
    List<String> bridgeGraphEdges() throws Exception {
        List<L2Bridge> bridges = new ArrayList<>();
        String[][] bridged = {{"br-a", "100", "200"}, {"br-b", "200"}, {"br-c", "300"}};
        for (String[] b : bridged) {
            L2Bridge bridge = object("bridge:" + b[0], ObjectType.L2_BRIDGE, b[0]);
            bridge.setBridgedVlanL2NetworkRefs(new java.util.HashSet<>());
            for (int i = 1; i < b.length; i++) {
                bridge.getBridgedVlanL2NetworkRefs().add(sessionUtils.createRef(customerId,
                        "default-layer2-fabric:VLAN:" + b[i], ObjectType.VLAN_L2_NETWORK));
            }
            save(bridge);
            bridges.add(bridge);
        }
        List<String> edges = new ArrayList<>();
        for (Edge edge : new L2BridgeGraphBuilder().build(bridges).getEdges()) {
            edges.add(name(edge.getFromNodeId()) + " - " + name(edge.getToNodeId()));
        }
        return edges;
    }

    private String name(String modelKey) throws Exception {
        return ((BaseDataEntity) session.get(ModelKey.create(modelKey), CANONICAL).get()).getName();
    }

    /** @return each underlay path between the two switches as the names of its steps */
    List<List<String>> underlayPaths(ModelKey from, ModelKey to) throws Exception {
        UnderlayPathsComputationFunction function = new UnderlayPathsComputationFunction(session,
                new ModelGraph(session, AnnotationSchemaFactory.getSchema()),
                MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor()));
        List<List<String>> paths = new ArrayList<>();
        for (Path path : Await.result(function.computePaths(from, to), Duration.create(1, "minute"))) {
            List<String> names = new ArrayList<>();
            for (ModelKey step : PathUtils.pathToModelKeys(path)) {
                names.add(((BaseDataEntity) session.get(step, CANONICAL).get()).getName());
            }
            paths.add(names);
        }
        return paths;
    }

    public static void main(String[] args) throws Exception {
        UnderlayPathsExample example = new UnderlayPathsExample(2100);
        List<ModelKey> switches = example.storeInventory();
        for (List<String> path : example.underlayPaths(switches.get(0), switches.get(1))) {
            System.out.println("# underlay path: " + String.join(" -> ", path));
        }
        System.out.println("# bridges joined by a bridged VLAN: " + example.bridgeGraphEdges());
        System.exit(0);
    }
}
