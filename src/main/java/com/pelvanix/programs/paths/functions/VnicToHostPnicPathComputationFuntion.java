/*
 * Finds the paths from a VM's virtual NIC down to the physical uplink ports of one host, and
 * records them on the vnic's paths anchor. The work runs on the supplied executor. call() picks a
 * route by the kind of layer-2 network the vnic is attached to. A policy-manager segment gets a
 * fixed two-node path, an NSX-T network goes through a transport-zone and host-switch lookup, and
 * any other network is walked from port groups to host switches to uplink ports. Each match
 * becomes a Path of model keys wrapped in a PathsEntity with a random guid, and the anchor's paths
 * of type VM_VNIC_TO_PNIC_PATH are updated with the whole set.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Each instance is bound to one vnic and one host key given at construction, and call() only
 * schedules the work, returning a future that completes once the anchor has been updated or fails
 * if that update throws.
 */
public class VnicToHostPnicPathComputationFuntion implements Callable<Future<Void>> {

    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final String HYPHEN = "-";
    private final Vnic vnic;
    private final ModelGraph modelGraph;
    private final ExecutionContext ec;
    private final ISession session;
    private final ModelKey hostMK;
    private final SessionUtils sessionUtils;

    /**
     * The executor is wrapped as a Scala ExecutionContext so the body of call() runs on it, and
     * the ModelGraph built over the same session is what every traversal in this class walks.
     */
    public VnicToHostPnicPathComputationFuntion(ISession session, Vnic vnic, ModelKey hostMK, ExecutorService executorService) {
        this.vnic = vnic;
        this.ec = ExecutionContexts.fromExecutor(executorService);
        this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.hostMK = hostMK;

    }

    @Override
    public Future<Void> call() {

        return Futures.future(() -> {
            Iterable<PathsEntity> pathsEntities;
            // A DOWN vnic still reaches the anchor update below, only with an empty list of paths
            // of this type.
            if (OperationalStatus.DOWN.equals(vnic.getOperationalStatus())) {
                pathsEntities = Lists.newArrayList();
            } else {
                List<Path> pathList = new ArrayList<>();

                logger.info("running vnic to pnic path for vnic {}", vnic.getModelKey().getKey());
                // hostMK limits every host-switch step of the traversal to switches whose host is
                // this key.
                pathList.addAll(nicToPnicPath(modelGraph, vnic, new Reference(hostMK)));

                pathsEntities = pathList.stream().map(path -> {
                    PathsEntity pathsEntity = PathsEntity.create(PathType.VM_VNIC_TO_PNIC_PATH, path);
                    //paths entity object guid is used ID
                    pathsEntity.setObjectGuid(ModelPathUtils.pathRandomGuid());
                    return pathsEntity;
                }).collect(Collectors.toList());
            }

            // A failure here is logged and rethrown, so the future fails and callers can see
            // that the anchor was not updated.
            try {
                //update the path anchor with PathType.VM_VNIC_TO_PNIC_PATH paths
                Optional<PathsAnchorEntity> pathsAnchorOp = ModelPathUtils.getOrCreatePathsAnchorEntity(vnic.getModelKey(), session);

                // When no anchor is returned the computed paths are dropped and nothing is stored.
                if (pathsAnchorOp.isPresent()) {
                    ModelPathUtils.updateAnchorPathsOfType(vnic.getModelKey().getCustomerId(), pathsEntities, pathsAnchorOp.get(), PathType.VM_VNIC_TO_PNIC_PATH, session);

                    // The vnic is rewritten only when it has no anchor reference or points to a
                    // different anchor, so repeated runs with the same anchor store nothing on the
                    // vnic.
                    if (vnic.getPathsAnchorEntity() == null || !vnic.getPathsAnchorEntity().getModelKey().equals(pathsAnchorOp.get().getModelKey())) {
                        vnic.setPathsAnchorEntity(Reference.createCanonicalRef(pathsAnchorOp.get()));
                        session.store(vnic.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(),
                                vnic, DebugContext.create(VnicToHostPnicPathComputationFuntion.class.getSimpleName()));
                    }
                }
            } catch (Exception ex) {
                logger.error("Failed to update paths anchor entity for vnic " + vnic.getObjectGuid(), ex);
                throw ex;
            }

            return null;
        }, ec);
    }

    /**
     * Only edge-router NICs and vnics get the layer2Network lookup, and only the first vertex it
     * yields is used; any other NIC, or one with no layer-2 network, leaves all three flags false
     * and takes the plain port-group walk.
     */
    private List<Path> nicToPnicPath(ModelGraph modelGraph, NumberedNetworkInterface nic, Reference hostRef) throws Exception {

        boolean vxlan = false;
        boolean nsxt = false;
        boolean vmcSegment = false;

        Reference layer2Network = null;
        if (ModelUtils.isEdgeRouterNic(nic) || ModelUtils.isVnic(nic)) {
            Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                    .start(nic.getModelKey().getKey())
                    .rel("->layer2Network")
                    .build();
            if (processor.hasNext()) {
                Vertex vertex = processor.next();
                layer2Network = Reference.createCanonicalRef((IEntity) vertex.getRawElement());
                if (layer2Network.getModelKey().getObjectType() == ObjectType.VXLAN_L2_NETWORK.getNumber()) {
                    vxlan = true;
                } else if (layer2Network.getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK.getNumber()) {
                    nsxt = true;
                } else if (layer2Network.getModelKey().getObjectType() == ObjectType.POLICYMANAGER_SEGMENT_VALUE) {
                    vmcSegment = true;
                }
            }
        }

        // layer2Network is always set here, because vmcSegment is only set after it has been
        // assigned.
        if (vmcSegment) {
            return nicToPnicPathVmcSegment(nic.getModelKey(), layer2Network.getModelKey());
        }

        // The builder is left unbuilt so each branch can append its own final steps, and its
        // filter keeps only host switches whose host equals hostRef.
        PathProcessorBuilder builder = new PathProcessorBuilder(modelGraph)
                .start(nic.getModelKey().getKey())
                .rel("switchPortGroup.deviceL2Switches")
                .filterClass(VmwareHostDeviceL2Switch.class)
                .filterFunction(given -> {
                    VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) given.getRawElement();
                    return deviceL2Switch.getHost()
                            .getModelKey().equals(hostRef.getModelKey());
                });
        //if nsxt plug nsxt lp
        if (nsxt) {
            // For NSX-T the unbuilt builder is handed on, and nicToPnicPathNsxt appends its own
            // switchPortBases step to it.
            return nicToPnicPathNsxt(nic.getModelKey(), layer2Network.getModelKey(), builder);
        }
        // For VXLAN the walk continues from this host's switches through their port bases, the
        // underlay vmknic and its port group, back to host switches, again filtered to the same
        // host.
        if (vxlan) {
            //for vxlan uplink will hlp
            //for vlan uplink will be deviceL2Switches
            //so traverse both to find out the uplink sp
            //switchPortBases are HLPs for vxlan
            builder.rel("switchPortBases.underlayVmknic.switchPortGroup.deviceL2Switches").
                    filterFunction(
                            (Vertex given) -> {
                                VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) given.getRawElement();
                                return deviceL2Switch.getHost()
                                        .getModelKey().equals(hostRef.getModelKey());
                            });
        }
        // The last hop keeps only uplink switch ports that have no underlay vmknic.
        Processor<Vertex, Vertex> processor = builder.rel("switchPortBases")
                .filterClass(SwitchPort.class)
                .filterFunction(
                        (Vertex given) -> {
                            SwitchPort sp = (SwitchPort) given.getRawElement();
                            return sp.isUplink() && sp.getUnderlayVmknic() == null;
                        })
                .build();
        List<Path> paths = new ArrayList<>();
        // Each match yields one Path holding the ModelVertex entries of the processor's current
        // route in traversal order, and any non-ModelVertex entries are skipped.
        while (processor.hasNext()) {
            Path path = new Path();
            processor.next();
            List currentPath = processor.getCurrentPath();
            Iterable<ModelVertex> filteredPath = Iterables.filter(currentPath, input -> input instanceof ModelVertex);

            for (ModelVertex element : filteredPath) {

                PathNode pathNode = PathUtils.pathNode(element.getModelKey());
                path.addPathNode(pathNode);
            }
            paths.add(path);
        }

        return paths;
    }

    /**
     * No traversal is done here, and the result is always one path of exactly two nodes: the vnic,
     * then the segment.
     */
    private List<Path> nicToPnicPathVmcSegment(ModelKey vnicMk, ModelKey policySegment) {
        List<Path> paths = new ArrayList<>();
        Path path = new Path();
        path.addPathNode(PathUtils.pathNode(vnicMk));
        path.addPathNode(PathUtils.pathNode(policySegment));
        paths.add(path);
        return paths;
    }

    /**
     * Each of the three lookups takes only the first element of its set, and an empty set at any
     * step returns an empty list. The host switch is the first one on the transport node whose
     * transport zones include the chosen zone. If none matches, one is fetched by a guid built
     * from the node's vendor id, its manager's guid and the zone's host switch name.
     */
    private List<Path> nicToPnicPathNsxt(ModelKey vnicMk, ModelKey nsxtL2mk, PathProcessorBuilder builder) throws Exception {
        List<Path> paths = new ArrayList<>();
        final VMToVMTopologyUtils vmToVMTopologyUtils = new VMToVMTopologyUtils();
        //1. from nsxt l2 get tz
        Set<NSXTTransportZone> tzs = vmToVMTopologyUtils.traverseRelation(nsxtL2mk, "logicalSwitch.transportZone", modelGraph);
        if (NullOrEmpty.isTrue(tzs))
            return paths;

        NSXTTransportZone transportZone = tzs.iterator().next();
        //2. from vnic get tn
        Set<HostData> hosts = vmToVMTopologyUtils.traverseRelation(vnicMk, "virtualMachine.host", modelGraph);
        if (NullOrEmpty.isTrue(hosts))
            return paths;

        HostData hostData = hosts.iterator().next();

        Set<NSXTTransportNode> tns = vmToVMTopologyUtils.traverseRelation(hostData.getModelKey(), "nodes.transportNode", modelGraph);
        if (NullOrEmpty.isTrue(tns)) {
            return paths;
        }

        NSXTTransportNode transportNode = tns.iterator().next();

        //3. find host switch for tn
        NSXTHostVirtualSwitch hostSwitch = null;
        Set<Reference> pnicRef = new HashSet<>();

        // The loop stops at the first host switch that lists the chosen transport zone, so later
        // matches are ignored.
        for (Reference hostSwitchRef : transportNode.getHostSwitches()) {
            NSXTHostVirtualSwitch hostVirtualSwitch = (NSXTHostVirtualSwitch) session.get(hostSwitchRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            long matchingHostSwitch = hostVirtualSwitch.getTransportZones()
                    .stream()
                    .filter(tzRef -> transportZone.getModelKey().equals(tzRef.getModelKey())).count();
            if (matchingHostSwitch > 0) {
                hostSwitch = hostVirtualSwitch;
                break;
            }
        }

        String tzType = transportZone.getType();
        if (hostSwitch == null) {
            //construct hostSwitch
            String hostSwitchName = transportZone.getHostSwitchName();
            String hostSwitchGuid = NSXTGuidCreator.getHostSwitchGuid(transportNode.getVendorId(), transportNode.getManager().getObjectGuid(), hostSwitchName);

            hostSwitch = (NSXTHostVirtualSwitch) sessionUtils.get(vnicMk.getCustomerId(), hostSwitchGuid, ObjectType.NSXT_HOST_VIRTUAL_SWITCH, BaseCoreEntity.PropertyName._canonical.name()).get();
        } else {
            logger.info("found hostswitch {} based on tz {} for tn {}", hostSwitch.getModelKey(), transportZone.getModelKey(), transportNode.getModelKey());
        }

        //4. create physical paths
        if(hostSwitch == null){
            return paths;
        }

        // For a non-VDS switch the physical ports come from the active pnic device keys, each
        // turned into a host switch-port reference by getPnic.
        boolean isVdsLAG = hostSwitch.getIsVdsLAGEnabled();

        if (!"VDS".equalsIgnoreCase(hostSwitch.getSwitchType())) {
            for (String key : CollectionUtils.emptyIfNull(hostSwitch.getActivePnicDeviceKey())) {
                pnicRef.add(getPnic(hostData, key));
            }
        } else {
            // For a VDS switch the builder gains a switchPortBases step, and it keeps uplink ports
            // with no underlay vmknic whose VDS uplink name is in the switch's active set.
            Set<String> activeVDSUplinksOrLAGs = hostSwitch.getActiveVDSUplinkName();
            Processor<Vertex, Vertex> processor = builder.rel("switchPortBases")
                    .filterClass(SwitchPort.class)
                    .filterFunction(
                            (Vertex given) -> {
                                SwitchPort sp = (SwitchPort) given.getRawElement();
                                String vdsUplinkOrLAGName = sp.getVdsUplinkName();
                                // With LAG enabled a port's uplink name is cut at its last hyphen,
                                // so "lag1-0" becomes "lag1" and can match a LAG name in the
                                // active set; a name with no hyphen is left as it is.
                                if(isVdsLAG && NullOrEmpty.isFalse(vdsUplinkOrLAGName) && vdsUplinkOrLAGName.contains(HYPHEN)){
                                    vdsUplinkOrLAGName = vdsUplinkOrLAGName.substring(0, vdsUplinkOrLAGName.lastIndexOf(HYPHEN));
                                }

                                return sp.isUplink() && sp.getUnderlayVmknic() == null && activeVDSUplinksOrLAGs.contains(vdsUplinkOrLAGName);
                            })
                    .build();

            while (processor.hasNext()) {
                Vertex vertex = processor.next();
                // pnicRef is a set, so a port reached by more than one route is added only once.
                pnicRef.add(new Reference(((IEntity) vertex.getRawElement()).getModelKey()));
            }
        }

        Set<Reference> vmknics = hostSwitch.getVmknics();
        Reference transportVlan = hostSwitch.getTransportVlan();
        Reference tnRef = Reference.createCanonicalRef(transportNode);
        // Each pnic is paired with every lp match of the vnic, giving one path per vmknic, or a
        // single path when the host switch has no vmknics. For example, 2 pnics, 1 lp and 3
        // vmknics give 6 paths.
        for (Reference pnic : pnicRef) {
            Processor<Vertex, Object> processor = new PathProcessorBuilder(modelGraph)
                    .start(vnicMk.getKey())
                    .rel("lp")
                    .build();
            while (processor.hasNext()) {
                // The processor is advanced before createNicToPnicPath runs, because that method
                // reads the current route for the match just returned.
                processor.next();
                if (NullOrEmpty.isFalse(vmknics)) {
                    vmknics.forEach(vmknicRef -> {
                        paths.add(createNicToPnicPath(processor, tzType, vmknicRef, tnRef, transportVlan, pnic));
                    });
                } else {
                    paths.add(createNicToPnicPath(processor, tzType, null, tnRef, transportVlan, pnic));
                }
            }
        }

        return paths;
    }

    /**
     * The path starts with the ModelVertex entries of the processor's current route. For an
     * OVERLAY zone it then adds the vmknic, when given, and a transport-VLAN node, when a
     * transport VLAN is set. It always ends with the pnic when one is given, and the zone type is
     * compared without regard to case.
     */
    private Path createNicToPnicPath(Processor<Vertex, Object> processor, String tzType, Reference vmknicRef, Reference tnRef, Reference transportVlan, Reference pnic) {
        Path path = new Path();
        List currentPath = processor.getCurrentPath();
        Iterable<ModelVertex> filteredPath = Iterables.filter(currentPath, input -> input instanceof ModelVertex);

        for (ModelVertex element : filteredPath) {

            PathNode pathNode = PathUtils.pathNode(element.getModelKey());
            path.addPathNode(pathNode);
        }
        //if overlay includes additional hops
        // vnic - layer2 - logical-port - vmknic - logical-hlp - pnic
        // logical-port - hlp - pnic
        if ("OVERLAY".equalsIgnoreCase(tzType)) {
            if (vmknicRef != null) path.addPathNode(PathUtils.pathNode(vmknicRef.getModelKey()));
            if (transportVlan != null)
                path.addPathNode(createDummyTransportVlanPort(tnRef, transportVlan));
        }
        if (pnic != null)
            path.addPathNode(PathUtils.pathNode(pnic.getModelKey()));
        return path;
    }

    /**
     * The node wraps a VmwareHostDeviceL2Switch built in memory and named "<vlan>-<transport
     * node>". Its host is the transport node and its layer-2 network is the transport VLAN. Its
     * key uses the customer of the transport node and the id Long.MAX_VALUE, so every such node
     * for one customer carries the same model key.
     */
    private PathNode createDummyTransportVlanPort(Reference tnRef, Reference vlanRef) {
        VmwareHostDeviceL2Switch hlp = new VmwareHostDeviceL2Switch();
        hlp.setHost(tnRef);
        hlp.setName(vlanRef.getName() + HYPHEN + tnRef.getName());
        hlp.addLayer2Network(vlanRef);
        hlp.setModelKey(new ModelKey(tnRef.getModelKey().getCustomerId(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH_VALUE, Long.MAX_VALUE));

        Node n = new Node(hlp.getModelKey().getKey()).setData(hlp);
        return new PathNode(n);
    }

    /**
     * The switch-port guid is derived from the host's guid and the pnic device key, and the
     * reference is created under the host's customer id.
     */
    private Reference getPnic(HostData hostData, String pnicDeviceKey) throws Exception {
        String hostPnicSwitchPortGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(hostData.getObjectGuid(), pnicDeviceKey);
        return sessionUtils.createRef(hostData.getModelKey().getCustomerId(), hostPnicSwitchPortGuid, ObjectType.SWITCH_PORT);
    }
}
