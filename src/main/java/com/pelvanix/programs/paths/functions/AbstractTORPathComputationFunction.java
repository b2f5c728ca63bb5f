/*
 * Base for per-vnic callables that build physical paths from a pNIC's switch port out through
 * top-of-rack devices. The constructor captures the session, a ModelGraph over that same session
 * and an execution context from the given executor. Subclasses implement call() and supply the
 * VLAN used to pick FI uplinks. processUplinkPortsOfTOR extends a Path with the switch port base,
 * any matching hardware VTEP node and the device. For HP interconnects or Cisco FIs it branches
 * into one cloned path per uplink port and recurses through each uplink. getHardwareVTEPNodesIfAny
 * turns any lookup failure into a PathComputationException.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.ExecutionContexts;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HardwareVTEP;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.vcenter.core.VirtualNic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Function to compute physical path for a virtual nic, from pNIC to its TOR switches
 */
public abstract class AbstractTORPathComputationFunction implements Callable<Future<Void>> {

    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final VirtualNic virtualNic;
    protected final int customerId;
    protected final ModelGraph modelGraph;
    protected final ExecutionContext ec;
    protected final ISession session;

    /**
     * The customer id comes from the vnic's model key. The graph is built over the given session,
     * so traversals and session.get calls read the same data.
     */
    public AbstractTORPathComputationFunction(ISession session, VirtualNic virtualNic, ExecutorService executorService) {
        this.virtualNic = virtualNic;
        customerId = virtualNic.getModelKey().getCustomerId();
        modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        ec = ExecutionContexts.fromExecutor(executorService);
        this.session = session;
    }

    public abstract Future<Void> call();

    /**
     * A null result makes the FI branch of processUplinkPortsOfTOR log an error and collect no
     * uplinks, so the path ends at the FI.
     */
    protected abstract Vlan getVlanForVnicOrConnectedVtep();

    /**
     * Follows layer2Network from the nic, keeps only VlanLayer2Network vertices and takes the
     * first one. It returns null when none exists, otherwise the VLAN of that network's backing
     * network.
     */
    protected Vlan getVlan(ModelGraph modelGraph, ModelKey nicMK) {

        Processor<Vertex, Vertex> builder = new PathProcessorBuilder(modelGraph).start(nicMK.getKey()).rel("layer2Network").filterClass(VlanLayer2Network.class).build();

        VlanLayer2Network network = (VlanLayer2Network) new EntityUtils().first(builder);

        return network == null ? null : network.getBackingNetwork().getVlan();
    }

    /**
     * Appends nodes to the passed path itself before branching, so the caller's path object is
     * changed. The result is never empty. If no branch produced a path, it holds the extended
     * input path. Example: an FI with matching uplinks A and B, whose switch ports have no
     * switchPortBase, yields two paths: path+port+FI+A and path+port+FI+B.
     */
    protected Set<Path> processUplinkPortsOfTOR(Path path, SwitchPort switchPort) throws Exception {

        final Set<Path> retVal = new HashSet<Path>();

        Reference torSwitchPort1 = switchPort.getSwitchPortBase();
        if (torSwitchPort1 != null) {
            ModelKey spMK = torSwitchPort1.getModelKey();
            path.addPathNode(PathUtils.pathNode(spMK));

            /**
             * If the switch port is connected to a device (e.g. an FI), query the
             * uplink ports of that device and continue computing paths through them.
             */


            SwitchPort torSP = (SwitchPort) session.get(spMK, BaseCoreEntity.PropertyName._canonical.name()).get();

            // When the base switch port cannot be loaded, only its node has been added and the
            // path ends there.
            if (torSP != null) {
                Reference deviceRef = torSP.getDevice();
                if (deviceRef != null) {
                    // hardware VTEP node, if any, goes in before the device itself
                    path.getPathNodes().addAll(getHardwareVTEPNodesIfAny(deviceRef.getModelKey()));
                    path.addPathNode(PathUtils.pathNode(deviceRef.getModelKey()));

                    IEntity device = (IEntity) session.get(deviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    Set<Reference> uplinkPorts = null;

                    if (device != null) {
                        // Only HP interconnects and Cisco FIs produce uplinks. For any other
                        // device type uplinkPorts stays null and the path ends at the device.
                        if (device.getModelKey().getObjectType() == ObjectType.HP_INTERCONNECT.getNumber()) {
                            // HP uplinks are looked up relative to the entry switch port spMK.
                            uplinkPorts = ((HPInterconnect) device).getUplinkPorts(spMK);
                        }
                        if (device.getModelKey().getObjectType() == ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber()) {
                            Vlan vlanOnTOR = getVlanForVnicOrConnectedVtep();
                            if (vlanOnTOR != null) {
                                // FI uplinks are switch ports that are not bundled, are flagged as
                                // uplink and carry the chosen VLAN.
                                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                                        .start(device.getModelKey().getKey())
                                        .rel("switchPorts")
                                        .filterFunction(new Predicate<Vertex>() {
                                            @Override
                                            public boolean apply(@Nullable Vertex input) {
                                                if (null == input) return false;
                                                SwitchPort sp = (SwitchPort) input.getRawElement();
                                                return sp.getModelKey().getObjectType() != ObjectType.BUNDLED_SWITCH_PORT.getNumber() //no bundled link
                                                        && sp.isUplink()
                                                        && sp.getVlans().contains(vlanOnTOR);
                                            }
                                        })
                                        .build();


                                List<SwitchPort> sp = new EntityUtils().asList(processor);
                                if (sp.size() == 0) {
                                    logger.warn("No Uplink port found on FI {} for Vlan {}", device.getModelKey(), vlanOnTOR);
                                }
                                // Lists.transform returns a lazy view, so copying it into a
                                // HashSet fixes the references once.
                                uplinkPorts = new HashSet<>(Lists.transform(sp, new Function<SwitchPort, Reference>() {
                                    @Nullable
                                    @Override
                                    public Reference apply(@Nullable SwitchPort input) {
                                        return new Reference(input.getModelKey());
                                    }
                                }));
                            } else {
                                logger.error("Can not determine Vlan for virtualNic {}", virtualNic.getModelKey());
                            }
                        }
                    }

                    if (NullOrEmpty.isFalse(uplinkPorts)) {
                        for (Reference uplinkPortRef : uplinkPorts) {
                            // Each uplink gets its own clone so that branches do not share node
                            // lists. The recursive call receives a further clone of that clone.
                            Path clone = PathUtils.clonePath(path);
                            clone.addPathNode(PathUtils.pathNode(uplinkPortRef.getModelKey()));
                            SwitchPort uplinkPortSP = (SwitchPort) session.get(uplinkPortRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (uplinkPortSP != null) {
                                retVal.addAll(processUplinkPortsOfTOR(PathUtils.clonePath(clone), uplinkPortSP));
                            } else {
                                // An uplink whose switch port cannot be loaded still yields a path
                                // ending at the uplink node.
                                retVal.add(clone);
                            }
                        }
                    }
                } else {
                    logger.error("Device for SP {} is null", torSP.getModelKey().getKey());
                }
            } else {
                logger.error("SP {} is null", spMK.getKey());
            }
        }

        // Guarantees callers always get at least one path.
        if (retVal.isEmpty()) {
            retVal.add(path);
        }

        return retVal;
    }

    /**
     * Returns at most one node: the HardwareVTEP of the first L2 bridge of the vnic's VIRTUAL_WIRE
     * layer2 network. It is added only when that bridge is a hardware VTEP bridge and the VTEP's
     * switch device equals switchDeviceMK. Every other case logs and returns an empty set. Any
     * exception becomes PathComputationException with code 5000.
     */
    private Set<PathNode> getHardwareVTEPNodesIfAny(ModelKey switchDeviceMK) {
        Set<PathNode> pathNodes = new HashSet<>();
        String errorMsg = null;

        try {
            if (this.virtualNic.getLayer2Network() != null) {
                Layer2Network layer2Network = (Layer2Network) session.get(this.virtualNic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (layer2Network != null && layer2Network.getBackingNetworkType() == ILayer2Network.BackingNetworkType.VIRTUAL_WIRE
                        && NullOrEmpty.isFalse(layer2Network.getL2Bridges())) {
                    // Only the first bridge from getL2Bridges() is checked; which one that is
                    // depends on the collection's iteration order.
                    Reference bridgeRef = layer2Network.getL2Bridges().iterator().next();
                    // hardware VTEP layer2 bridge object type
                    if(bridgeRef.getModelKey().getObjectType()==ObjectType.HARDWARE_VTEP_L2_BRIDGE_VALUE){
                        HardwareVTEPL2Bridge bridge = (HardwareVTEPL2Bridge)
                                session.get(bridgeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (bridge.getHardwareVTEP() == null) {
                            errorMsg = ErrorCodes.getPathErrorMsg(String.format("Unable to fetch hardware vtep bridge for %s", bridgeRef.getName()));
                            logger.error(errorMsg);
                            // This throw is caught by the catch below, which rethrows it with the
                            // same errorMsg because errorMsg is already set.
                            throw new PathComputationException(5000, errorMsg);
                        }
                        HardwareVTEP hardwareVTEP = (HardwareVTEP) session.get(bridge.getHardwareVTEP().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        // The VTEP counts only when it sits directly on the device reached from
                        // the pNIC's switch port.
                        if (null != hardwareVTEP.getSwitchDeviceRef() && hardwareVTEP.getSwitchDeviceRef().getModelKey().equals(switchDeviceMK))
                            pathNodes.add(PathUtils.pathNode(bridge.getHardwareVTEP().getModelKey()));
                        else {
                            logger.info("Switch device not set or not immediately connected, hardwareVTEP switch {}," +
                                            "PNIC switchPortBase switch {}, VNIC {}",
                                    hardwareVTEP.getSwitchDeviceRef() == null ? null : hardwareVTEP.getSwitchDeviceRef().getModelKey(),
                                    switchDeviceMK, this.virtualNic.getModelKey());
                        }
                    } else {
                        logger.info("L2Bridge not HardwareVTEPL2Bridge {}", bridgeRef.getModelKey());
                    }
                } else {
                    logger.debug("L2Bridges not found for layer2Network {} or it is VLAN",
                            this.virtualNic.getLayer2Network().getModelKey());
                }
            } else {
                logger.info("layer2Network not set for nic {}", this.virtualNic.getModelKey());
            }
            return pathNodes;
        } catch (Exception ex) {
            // A specific message set earlier is kept; otherwise a generic message naming the vnic
            // is built and logged.
            if (null == errorMsg) {
                errorMsg = ErrorCodes.getPathErrorMsg(String.format("Unable to fetch bridge for %s", this.virtualNic.getName()));
                logger.error(errorMsg);
            }
            throw new PathComputationException(5000, errorMsg);
        }
    }
}
