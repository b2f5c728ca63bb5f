/*
 * Builds the topology graph around one VM and returns the shared TopologyBuilder. call() expands
 * the VM's model-graph relations (vnics, networks, resource pool, datastores, managers, host) as
 * futures on the executor. It also computes vnic-to-physical-router paths and folds each path into
 * the graph, with separate handling for NSX-T, VMC and plain paths. It then attaches firewall
 * context nodes built from firewall-rule searches on each vnic's IP, waits with a timeout for the
 * async work, adds the host's physical topology, and sets the VM as the topology context. Every
 * step writes into the same graphBuilder, some of them from executor threads, and isNsxt must be
 * set before the firewall step reads it.
 */
package com.pelvanix.programlibrary;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.VmwareDeviceL2SwitchUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallInfo;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.topology.FirewallContextFactory;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.topology.helper.TopologyProtectionHelper;
import com.pelvanix.programs.topology.physical.ComputePhysicalTopology;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class ComputeVMTopology implements Callable<TopologyBuilder> {
  /**
   * Each of the two Await.result calls in call() gets this many seconds on its own, so call() can
   * block for about twice this long before it gives up.
   */
  private static final long VM_TOPOLOGY_TIMEOUT_SECS = 10;
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  protected final TopologyBuilder topologyBuilder;
  protected final ModelKey vmKey;
  protected final GraphBuilder graphBuilder;
  protected final ModelGraph modelGraph;
  protected final GraphProgramHelper graphProgramHelper;
  protected final IReadSession session;
  protected final ExecutionContext ec;
  protected final Schema schema;
  protected final ExecutorService executorService;
  protected final IModelEntitySource entitySource;
  protected final int customerId;
  protected final FirewallContextFactory firewallContextFactory;
  protected final VMToVMTopologyUtils vmToVMTopologyUtils;
  /**
   * Assigned in call() from whether the VM's network is managed by NSX-T, and read by the firewall
   * step to choose between the NSX-T and NSX firewall keys. It stays false until call() runs.
   */
  private boolean isNsxt = false;
  /**
   * Stays null if the search client cannot be built in the constructor; runQuery then returns an
   * empty set, so no firewall rules are found.
   */
  private SearchUtils searchUtils;
  private final TopologyProtectionHelper topologyProtectionHelper;

  public ComputeVMTopology(
      GraphIdentifier<ModelKey> graphIdentifier,
      IReadSession session,
      TopologyBuilder topologyBuilder,
      Schema schema,
      ListeningExecutorService executor) {
    Preconditions.checkNotNull(graphIdentifier, "empty graph id");
    // Only the first object of interest is used (see vmKey below); any further keys are ignored.
    Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 object of interest");

    this.topologyBuilder = topologyBuilder;
    this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
    List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
    this.customerId = graphIdentifier.getCustomerId();
    this.vmKey = objs.get(0);
    this.schema = schema;
    this.session = session;
    this.modelGraph = new ModelGraph(this.session, schema);

    this.graphProgramHelper = new GraphProgramHelper(this.session, new EntityUtils());
    // The same executor backs the Scala futures through ec and is also handed to
    // ComputePhysicalTopology in call().
    this.ec = ExecutionContexts.fromExecutor(executor);
    this.executorService = executor;
    this.firewallContextFactory = new FirewallContextFactory(customerId, session);
    this.entitySource = new SessionBackedEntitySource(session);
    this.vmToVMTopologyUtils = new VMToVMTopologyUtils();
    // A failure here is logged and swallowed, so the object is still built, but without search
    // support.
    try {
      ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(session.getConfigStore());
      DataModel dataModel = DataModelFactory.createFromResources();
      searchUtils = new SearchUtils(dataModel, schema, session.getConfigStore(), null, esClient,false);
    }catch (Exception e) {
      logger.error("Error building searchUtils", e);
    }

    this.topologyProtectionHelper = new TopologyProtectionHelper(session, this.customerId);
  }

  @Override
  public TopologyBuilder call() throws Exception {
    Stopwatch stopWatch = Stopwatch.createStarted();
    // Seeds the graph with the VM itself before any relation traversal adds its neighbours.
    graphBuilder.setIds(Arrays.asList(vmKey.getKey()));
    graphBuilder.addNode(vmKey.getKey());
    List<Future<List<ModelVertex>>> futures = new ArrayList<>();
    // The vnics future is kept apart from the list because its vertices are used twice: as the
    // start of path computation, and, once awaited, as the set of vnics that get firewall nodes.
    // The final wait still covers it through processPathsFuture, which depends on it.
    Future vnicsF = process(vmKey, "vnics");
    // Each process call runs concurrently on ec, and every one of them writes into the shared
    // graphBuilder.
    futures.add(process(vmKey, "vnics.layer2Network")); // output - network, if you want the network list
    futures.add(process(vmKey, "resourcePool")); // vm.resourcePool -> pool
    futures.add(process(vmKey, "datastores"));
    futures.add(process(vmKey, "manager"));
    futures.add(process(vmKey, "manager.nsxManager"));
    futures.add(process(vmKey, "host"));

    // Runs synchronously on the calling thread; returns null when the VM has no host relation.
    Reference hostRef = getHostForVm(vmKey);

    // Must happen before addFirewallNode further down, because that step reads isNsxt to choose
    // the firewall key.
    isNsxt = this.vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vmKey);
    if (isNsxt) {
      futures.add(process(vmKey, "vnics.layer2Network.manager"));
    }

    ComputeVnicPaths computeVNicPaths = new ComputeVnicPaths(session, ec);
    // Path computation starts from the vnic vertices once vnicsF completes; it does not block
    // here.
    Future<List<List<Path>>> pathsF =
        computeVNicPaths.processPathsByVertexAsync(
            vnicsF, PathType.VNIC_TO_PHYSICAL_ROUTER_PATH, true, false);
    // underlay is false here, so NSX-T paths never trigger processVMFromNSXT from this call site.
    Future<Void> processPathsFuture =
        this.addPathsToGraph(
            pathsF, hostRef, false);

    // When there is no host this set stays empty, and the physical topology step below runs with
    // no hosts.
    Set<ModelKey> hostKeys = Sets.newHashSet();
    if (hostRef != null) {
      hostKeys.add(hostRef.getModelKey());
    }
    logger.info("Got hostKey:{} for vm {}", hostKeys, vmKey.getKey());

    List<ModelVertex> modelVertices = new ArrayList<>();
    try {
      // If this wait times out or fails, modelVertices stays empty, and addFirewallNode then runs
      // once with a null vnic key.
      modelVertices = (List<ModelVertex>) Await.result(vnicsF, Duration.create(VM_TOPOLOGY_TIMEOUT_SECS, TimeUnit.SECONDS));
    } catch (Exception e) {
      logger.error("Timeout occurred while getting vnics model vertex", e);
    }

    // Add Firewall context node
    addFirewallNode(modelVertices);

    Future<List<List<ModelVertex>>> successfulFutures = FutureUtils.successfulAsList(futures);
    // Zipping the combined relation futures with the path-processing future lets one timed wait
    // cover both; a Scala zip fails if either side fails.
    Future finalF = successfulFutures.zip(processPathsFuture);
    try {
      Await.result(finalF, Duration.create(VM_TOPOLOGY_TIMEOUT_SECS, TimeUnit.SECONDS));
    } catch (Exception ex) {
      logger.error("Timeout occurred in VM topology computation", ex);
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException, so a timeout here aborts call().
      throw Throwables.propagate(ex);
    }

    // Errors in the physical topology are only logged, so the VM topology is still returned
    // without it.
    try {
      new ComputePhysicalTopology(hostKeys, session, this.topologyBuilder, schema, executorService).call();
    } catch (Exception ex) {
      logger.error("Exception occurred while adding physical topology components for hostkeys: " + hostKeys, ex);
    }


    // Runs last; a failure here is only logged and the builder is returned without a context.
    setTopologyContext();
    logger.debug(
        "Time taken for graph computation is {} ms", stopWatch.elapsed(TimeUnit.MILLISECONDS));
    stopWatch.stop();
    return this.topologyBuilder;
  }

  @Nullable
  Reference getHostForVm(ModelKey vmKey) {
    Processor<Vertex, Vertex> processor =
        new PathProcessorBuilder(modelGraph).start(vmKey.getKey()).rel("->host").build();
    if (processor.hasNext()) {
      Vertex v = processor.next();
      return (Reference) v.getRawElement();
    }
    return null;
  }

  /**
   * Links one node of an NSX-T path to serverRef according to its type. A vmknic gets only the
   * common edge to the server after the switch. A device L2 switch becomes a ListView UI node
   * linked to the server, and its layer-2 networks are added as nodes without edges. A PNIC-type
   * switch port is linked to the server. A logical port is linked to its layer-2 network and, by
   * falling through the break, also to the server. All other types add nothing. Any exception is
   * logged so that one bad node does not stop the rest of the path.
   */
  private void processNsxtPathNode(ModelKey key, PathNode pathNode, Reference serverRef) {
    try {
      switch (key.getObjectType()) {
        case ObjectType.VMKNIC_VALUE:
          break;
        case ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH_VALUE:
          VmwareHostDeviceL2Switch data = (VmwareHostDeviceL2Switch) pathNode.getNode().getData();
          VmwareDeviceL2SwitchUI uiObject =
              TransformFunctionLibrary.convertCanonicalObjectToUiObject(
                      VmwareDeviceL2SwitchUI.class, key.getCustomerId(), entitySource)
                  .apply(data);
          ListView<VmwareDeviceL2SwitchUI> listView = new ListView<>();
          listView.setConfig(uiObject);
          // Unlike the other nodes in this method, this node carries data: the UI form of the
          // switch wrapped as a ListView config.
          Node<ListView> n = new Node(key.getKey());
          n.setData(listView);
          graphBuilder.addNode(n);
          graphBuilder.addNode(serverRef.getModelKey().getKey());
          graphBuilder.addUndirectedEdge(key.getKey(), serverRef.getModelKey().getKey());
          for (Reference reference : data.getLayer2Networks()) {
            graphBuilder.addNode(reference.getModelKey().getKey());
          }
          return;
        // Switch ports of any type other than PNIC, or missing ones, return without adding
        // anything.
        case ObjectType.SWITCH_PORT_VALUE:
          SwitchPort switchPort =
              session.<SwitchPort>get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
          if (switchPort != null
              && ISwitchPortBase.SwitchPortType.PNIC.equals(switchPort.getSwitchPortType())) {
            graphBuilder.addNode(key.getKey());
            graphBuilder.addNode(serverRef.getModelKey().getKey());
            graphBuilder.addUndirectedEdge(key.getKey(), serverRef.getModelKey().getKey());
          }
          return;
        // The break below drops into the shared server edge, so a logical port always gets an edge
        // to the server even when the port or its layer-2 network is missing; those cases are only
        // logged.
        case ObjectType.NSXT_LOGICAL_PORT_VALUE:
          NSXTLogicalPort logicalPortPort =
              session.<NSXTLogicalPort>get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
          if (logicalPortPort != null) {
            Reference l2Network = logicalPortPort.getLayer2Network();
            if (l2Network != null) {
              graphBuilder.addNode(key.getKey());
              graphBuilder.addNode(l2Network.getModelKey().getKey());
              graphBuilder.addUndirectedEdge(key.getKey(), l2Network.getModelKey().getKey());
            } else {
              logger.error("l2 not set in logical port {} vm {}", key, vmKey.getKey());
            }
          } else {
            logger.error("logical port not found for {} vm {}", key, vmKey.getKey());
          }
          break;
        default:
          return;
      }
      // Reached only from the VMKNIC and NSXT logical port cases; the other cases return early.
      graphBuilder.addNode(key.getKey());
      graphBuilder.addNode(serverRef.getModelKey().getKey());
      graphBuilder.addUndirectedEdge(key.getKey(), serverRef.getModelKey().getKey());
    } catch (Exception ex) {
      logger.error("Exception occurred for node: {}", key, ex);
    }
  }

  /**
   * Keeps the last host logical port, VM and policy-manager segment nodes seen on the path, since
   * later matches overwrite earlier ones. Only when all three are present does it look up the VM's
   * host through the policy-VM relation and link that host to the logical port. The rest of the
   * path's nodes and edges are added later by PathUtils.addPathToGraph in addPathsToGraph.
   */
  private void processVMCPath(Path path) {
    ModelKey dummyLPModelKey = null;
    ModelKey vmMk = null;
    ModelKey segmentMk = null;
    for (PathComponent pc : path.getPathNodes()) {
      if (!(pc instanceof PathNode)) {
        // ignore relations
        continue;
      }
      PathNode pn = (PathNode) pc;
      ModelKey mk = ModelKey.create(pn.getNode().getId());
      if(mk.getObjectType() == ObjectType.HOST_LOGICAL_PORT_VALUE) {
        dummyLPModelKey = mk;
      }
      if(mk.getObjectType() == ObjectType.VM_VALUE) {
        vmMk = mk;
      }
      if(mk.getObjectType() == ObjectType.POLICYMANAGER_SEGMENT_VALUE) {
        segmentMk = mk;
      }
    }

    if(null != dummyLPModelKey && null != vmMk && null != segmentMk){
      HostData host = vmToVMTopologyUtils.getHostForPolicyVM(modelGraph, vmMk);
      if(host != null) {
        graphBuilder.addNode(host.getModelKey().getKey());
        graphBuilder.addNode(dummyLPModelKey.getKey());
        graphBuilder.addUndirectedEdge(host.getModelKey().getKey(), dummyLPModelKey.getKey());
      }
    }
  }

  /**
   * Handles one node of a plain path by type: a vmknic is linked to its portgroup, a device L2
   * switch to its networks and portgroups, and a hardware VTEP L2 bridge is expanded inline
   * through the "hardwareVTEP" relation. Other types add nothing here. IllegalStateException is
   * logged as a warning and other exceptions as errors; none of them propagate.
   */
  private void processPathNode(ModelKey mk) {
    try {
      switch (mk.getObjectType()) {
        case ObjectType.VMKNIC_VALUE:
          processNsxvVmknic(mk);
          break;
        case ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH_VALUE:
          processDl2Switch(mk);
          break;
        case ObjectType.HARDWARE_VTEP_L2_BRIDGE_VALUE:
          processInline(mk, "hardwareVTEP");
          break;
      }
    } catch (IllegalStateException ex) {
      logger.warn("Exception occurred for node: {}", mk, ex);
    } catch (Exception ex) {
      // don't throw since we are only suppressing path node.
      logger.error("Exception occurred for node: {}", mk, ex);
    }
  }

  private void processNsxvVmknic(ModelKey mk) throws Exception {
    Vmknic vmknic =
        session.<Vmknic>get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
    // Adds the vmknic–portgroup edge only when both the vmknic and its distributed portgroup
    // exist; otherwise it only logs.
    if (vmknic != null && vmknic.getDistributedVirtualPortgroup() != null) {
      Reference dvpg = vmknic.getDistributedVirtualPortgroup();
      graphBuilder.addNode(dvpg.getModelKey().getKey());
      graphBuilder.addNode(mk.getKey());
      graphBuilder.addUndirectedEdge(mk.getKey(), dvpg.getModelKey().getKey());
    } else {
      logger.error("vmknic not found {} for vm {}", mk, vmKey.getKey());
    }
  }

  /**
   * For each layer-2 network of the switch, adds an edge to that network and an edge to its
   * portgroup. The distributed portgroup is preferred, with the standard portgroup as fallback.
   * The portgroup edge is issued once per network, so a switch with no networks gets only its own
   * node and no portgroup edge.
   */
  private void processDl2Switch(ModelKey key) throws Exception {
    VmwareHostDeviceL2Switch dl2s =
        session.<VmwareHostDeviceL2Switch>get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
    graphBuilder.addNode(key.getKey());
    for (Reference l2n : dl2s.getLayer2Networks()) {
      // dl2s -> layer2Network
      graphBuilder.addNode(l2n.getModelKey().getKey());
      graphBuilder.addUndirectedEdge(key.getKey(), l2n.getModelKey().getKey());
      Reference pg = dl2s.getDistributedVirtualPortgroup();
      if (pg == null) {
        pg = dl2s.getStandardPortgroup();
      }
      if (pg != null) {
        ModelKey pgKey = pg.getModelKey();
        graphBuilder.addNode(pgKey.getKey());
        graphBuilder.addUndirectedEdge(key.getKey(), pgKey.getKey());
      } else {
        logger.warn(
            "DL2S {} does not have any associated dvpg/spg for vm {}",
            dl2s.getModelKey(),
            vmKey.getKey());
      }
    }
  }

  /**
   * Asynchronous form of processInline. The traversal from start along relations runs on ec, and
   * graphProgramHelper.process both returns the matched vertices and receives graphBuilder, so the
   * traversal's findings reach the graph through that call.
   */
  private Future<List<ModelVertex>> process(ModelKey start, String relations) {
    return Futures.future(
        () -> {
          Processor<Vertex, Vertex> processor =
              new PathProcessorBuilder(modelGraph).start(start.getKey()).rel(relations).build();
          return graphProgramHelper.process(processor, graphBuilder, true);
        },
        ec);
  }

  /**
   * Reads the VM runtime once and creates a per-call factory, which shadows the field of the same
   * name. It adds one firewall node per vnic vertex, or makes a single call with a null vnic key
   * when there are no vertices.
   */
  private void addFirewallNode(List<ModelVertex> modelVertices) throws Exception {
    VirtualMachineRuntime runtime =
            session.<VirtualMachineRuntime>get(vmKey, BaseCoreEntity.PropertyName._runtime.name()).get();
    FirewallContextFactory firewallContextFactory = new FirewallContextFactory(customerId, session);
    if(NullOrEmpty.isFalse(modelVertices)) {
      for(ModelVertex vertex:modelVertices) {
        addFirewallNode(vertex.getModelKey(), runtime, firewallContextFactory);
      }
    } else {
      addFirewallNode(null, runtime, firewallContextFactory);
    }

  }

  /**
   * Acts only when the runtime exists and VmwareUtils reports the VM as behind a firewall. It
   * takes the firewall key from the VM's manager, using NSX-T or NSX depending on isNsxt, and
   * returns early when there is none. Rules that have the vnic IP as source are kept for the OUT
   * direction, and rules with it as destination for IN. After protection is applied, both sets are
   * merged into one node, which is flagged if either side's protection flag is true. Any exception
   * is logged at debug level and no node is added.
   */
  private void addFirewallNode(ModelKey vnicMk, VirtualMachineRuntime runtime, FirewallContextFactory firewallContextFactory) {
    Set<RuleSet> allRules = new HashSet<>();
    if (runtime != null) {
      VmwareUtils vmwareUtils = new VmwareUtils(session);
      if (vmwareUtils.isVmBehindFirewall(runtime)) {
        try {
          VirtualMachineData vmData =
                  session.<VirtualMachineData>get(
                          runtime.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

          ModelKey vmManagerMk = vmData.getManager().getModelKey();
          ModelKey nsxFwMk = null;
          if(isNsxt) {
            nsxFwMk = vmwareUtils.getNSXTFirewallMk(vmManagerMk);
          } else {
            nsxFwMk = vmwareUtils.getNSXFirewallMk(vmManagerMk);
          }
          if(null == nsxFwMk) {
            logger.warn("Firewall Model Key is null, vnic mk :{}", vnicMk);
            return;
          }

          NumberedNetworkInterface vnicData = session.<NumberedNetworkInterface>get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
          String vnicIp = vnicData.getIPv4Address().getIpAddress();
          // An empty or null IPv4 address skips the rule queries and adds no firewall node.
          if(!NullOrEmpty.isTrue(vnicIp)) {

            //Source Rules
            Set<Reference> srcFwRules = Reference.toReferences(
                    runQuery(getSourceFWQuery(vnicIp)));
            //Destination Rules
            Set<Reference> dstFwRules = Reference.toReferences(
                    runQuery(getDestFWQuery(vnicIp)));
            logger.info("Src Rules size {} and dst rules size {} for vnic IP {}",
                    srcFwRules.size(), dstFwRules.size(), vnicIp);
            // The left of each pair is the flag passed on to addFirewallNode below; the right is
            // the rule references that are kept after protection.
            Pair<Boolean, Iterable<Reference>> srcFwResult = topologyProtectionHelper.applyRuleProtection(srcFwRules);
            Pair<Boolean, Iterable<Reference>> dstFwResult = topologyProtectionHelper.applyRuleProtection(dstFwRules);

            // Each side's references become one RuleSet, wrapped in a one-element set before
            // direction filtering. For example, a rule with this vnic's IP as source and direction
            // OUT or INOUT can survive here, but an IN-only rule cannot.
            Set<RuleSet> srcRuleSets = filterRuleSetOnAppliedToAndDirection(Sets.newHashSet(getRuleSet(
                            srcFwResult.getRight(), nsxFwMk )), vmKey, vnicMk, FirewallDirection.OUT);
            FirewallInfo.mergeRuleSetSets(allRules, srcRuleSets);
            Set<RuleSet> destRuleSets = filterRuleSetOnAppliedToAndDirection(Sets.newHashSet(getRuleSet(
                    dstFwResult.getRight(), nsxFwMk )), vmKey, vnicMk,FirewallDirection.IN);
            FirewallInfo.mergeRuleSetSets(allRules, destRuleSets);

            graphProgramHelper.addFirewallNode(firewallContextFactory,
                    graphBuilder, vnicMk, allRules, isNsxt, srcFwResult.getLeft() || dstFwResult.getLeft());
          }  else {
            logger.warn("vnic Ip null for mk {}", vnicMk);
          }
        }catch (Exception e) {
          logger.debug("Exception while adding firewall context node, {}", e);
        }
      }
    }
  }

  private String getSourceFWQuery(String vnicIP) {
    // The IP is formatted between single quotes in the search query, and Edge Firewall rules are
    // excluded from the result.
    String query = "firewall rule where Source IP = '%s' and firewallType != 'Edge Firewall'";
    return String.format(query, vnicIP);
  }

  private String getDestFWQuery(String vnicIP) {
    String query = "firewall rule where Destination IP = '%s' and firewallType != 'Edge Firewall'";
    return String.format(query, vnicIP);
  }

  /**
   * Builds a UTC query context marked as program-sourced that returns model keys only, with no
   * facets and no implicit sort. It runs the search and blocks on get(). A null result, empty doc
   * ids or a null searchUtils each yield a new empty set.
   */
  public Set<ModelKey> runQuery(String query)
          throws Exception {
    QueryContext context = QueryContext.create(DateTimeZone.UTC);
    context.setQuerySource(QueryContext.QuerySource.PROGRAM);
    context.setDisableImplicitSort(true);
    context.setIncludeFacets(false);
    context.setIncludeModelKeyOnly(true);
    if (searchUtils != null) {
      SearchUtils.QueryResult queryResult =
              searchUtils.runSearch(customerId,query, Collections.emptySet(), context).get();
      if (queryResult == null) {
        logger.info("Query result null for query {}", query);
        return Sets.newHashSet();
      }
      DocIds elements = queryResult.getDocIds();
      if (DocIds.isNullOrEmpty(elements)) {
        logger.info("Empty docIds for query {}", query);
        return Sets.newHashSet();
      }
      return DocIds.toMksSet(elements);
    }
    return Sets.newHashSet();
  }

  /**
   * Puts every reference into one DEFAULT_TYPE RuleSet. Each reference has its name filled in by a
   * session lookup, or null when that lookup fails. The firewall reference is set inside the loop,
   * so with an empty iterable the rule set has no rules and no firewall.
   */
  private RuleSet getRuleSet(Iterable<Reference> fwRules, ModelKey fwMk) {
    RuleSet ruleSet = new RuleSet();
    ruleSet.setType(RuleSetType.DEFAULT_TYPE);
    fwRules.forEach((ruleRef) -> {
      String name = null;
      try {
        name = session.retrieve(
                ruleRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
      } catch (Exception e) {
        logger.error("Error while getting name for ruleRef: {}", ruleRef, e);
      }
      ruleRef.setName(name);
      ruleSet.getRules().add(ruleRef);
      ruleSet.setFirewall(Reference.createRef(fwMk, ""));
    });
    return ruleSet;
  }


  /**
   * Clones each rule set so the input is untouched, and keeps the rules that filterOnAppliedTo
   * returns for the VM and whose direction equals the given one or INOUT. The loop keeps a rule as
   * soon as its source side or its destination side qualifies, and removes it only when neither
   * side does.
   */
  private Set<RuleSet> filterRuleSetOnAppliedToAndDirection(Set<RuleSet> allRules,
                                                      final ModelKey vmMK, ModelKey vnicMK,
                                                            FirewallDirection direction) throws Exception {
    VirtualMachineDataDO vm = getVMDenorm(vmMK);
    Set<RuleSet> resultRuleSet = new HashSet<>();

    for (RuleSet rs : allRules) {
      rs = rs.cloneRuleSet();
      Set<RuleDataDO> ruleDataSet = firewallContextFactory.filterOnAppliedTo(getMks(rs.getRules()), vm);
      ruleDataSet = ruleDataSet.stream()
              .filter(ruleDataDO ->
                      ruleDataDO.getDirection().equalsIgnoreCase(direction.getValue()) ||
                              ruleDataDO.getDirection().equalsIgnoreCase(FirewallDirection.INOUT.getValue()))
              .collect(Collectors.toSet());

      for(Iterator<RuleDataDO> ruleDataSetIterator = ruleDataSet.iterator();
          ruleDataSetIterator.hasNext(); ){
        RuleDataDO ruleDataDO = ruleDataSetIterator.next();

        boolean isSourceInverted = ruleDataDO.hasSourceInversion() && ruleDataDO.getSourceInversion();

        boolean isDestInverted = ruleDataDO.hasDestInversion() && ruleDataDO.getDestInversion();

        List<ModelKey> sourceMks = getVnicVmMksFromReferenceDOs(ruleDataDO.getConfiguredSourcesList());
        // A side qualifies when it has no vnic/VM-only keys, when it is not inverted and names the
        // vnic or the VM, or when it is inverted and names neither. Example: with source [vm1] and
        // not inverted, the rule is kept for vm1; for vm2 the destination side decides.
        if(NullOrEmpty.isTrue(sourceMks) ||
                (!isSourceInverted && sourceMks.contains(vnicMK)) ||(isSourceInverted && !sourceMks.contains(vnicMK) && !sourceMks.contains(vmMK))
            || (!isSourceInverted && sourceMks.contains(vmMK))){
            continue;
        }

        List<ModelKey> destMks = getVnicVmMksFromReferenceDOs(ruleDataDO.getConfiguredDestinationsList());
        if(NullOrEmpty.isTrue(destMks) ||
                (!isDestInverted && destMks.contains(vnicMK)) ||(isDestInverted && !destMks.contains(vnicMK) && !destMks.contains(vmMK)) ||
                (!isDestInverted && destMks.contains(vmMK)) ) {
          continue;
        }
        // Reached only when both the source and the destination checks fail.
        ruleDataSetIterator.remove();
      }


      // Surviving rules are rebuilt as references made from their model keys and replace the
      // clone's rules.
      Set<Reference> refSet = ruleDataSet.stream().map(ruleDataDO -> new Reference(ModelKey.create(ruleDataDO.getModelKey())))
              .collect(Collectors.toSet());
      rs.setRules(refSet);
      resultRuleSet.add(rs);
    }
    return resultRuleSet;
  }


  /**
   * Parses the VM's denormalized entity message into a VirtualMachineDataDO; returns null when no
   * denormalized entity is stored.
   */
  private VirtualMachineDataDO getVMDenorm(final ModelKey vmMK) throws InterruptedException, ExecutionException {
    DenormEntity vmDenormEntity = session.<DenormEntity>get(vmMK, BaseCoreEntity.PropertyName._denorm.name()).get();
    return vmDenormEntity == null ? null :
            VirtualMachineDataDO.newBuilder().mergeFrom(vmDenormEntity.getMessage()).build();
  }

  /**
   * Returns keys only when every reference is a vnic or a VM; a single reference of another type
   * empties the list. The filter above treats an empty list as matching anything. A null input
   * also gives an empty list.
   */
  private List<ModelKey> getVnicVmMksFromReferenceDOs(List<ReferenceDO> referenceDOList){
    final List<ModelKey> result = new ArrayList<>();
    if(referenceDOList != null) {
      for (ReferenceDO referenceDO : referenceDOList) {
        ModelKey mk = new ModelKey(referenceDO.getModelKey());
        if(mk.getObjectType() != ObjectType.VNIC.getNumber() && mk.getObjectType() != ObjectType.VM.getNumber()){
          result.clear();
          return  result;
        }
        result.add(mk);
      }
    }
    return result;
  }

  /**
   * A null collection gives an empty set; null references are skipped and duplicate keys collapse.
   */
  private Set<ModelKey> getMks(Collection<Reference> refSet) {
    if (refSet == null) return Sets.newHashSet();
    return refSet.stream().filter(Objects::nonNull).map(Reference::getModelKey).collect(Collectors.toSet());
  }


  /**
   * Any failure, including a missing UI class for the object type, leaves the context unset
   * and is logged.
   */
  void setTopologyContext() {
    TopologyContext context = new TopologyContext();
    // get the node info into context
    try {
      IEntity vm = session.get(vmKey, BaseCoreEntity.PropertyName._canonical.name()).get();
      // The UI class is looked up by the VM's object type and used to convert the canonical VM
      // into the context node's data.
      Class<PelvanixBaseUiObject> transformClass =
          (Class<PelvanixBaseUiObject>)
              TransformFunctionLibrary.getObjectTypeUiClassMap().get(vmKey.getObjectType());
      Node node = new Node(vmKey.getKey());
      node.setData(
          TransformFunctionLibrary.convertCanonicalObjectToUiObject(transformClass, vmKey.getCustomerId(), entitySource)
              .apply(vm));
      context.setNode(node);
      topologyBuilder.setContext(context);
    } catch (Exception e) {
      logger.error("Failed to set topology context for vm {}", vmKey.getKey(), e);
    }
  }

  /**
   * Maps the paths future on ec and adds each path to the builder. A path is classed as NSX-T if
   * any node is an NSX-T logical port, otherwise as VMC if any node is a host logical port,
   * otherwise as plain; NSX-T takes precedence. Every path's nodes and relations are then added
   * through PathUtils. The future completes with null, and an exception thrown here fails it,
   * which the final wait in call() turns into a thrown error.
   */
  Future<Void> addPathsToGraph(Future<List<List<Path>>> pathsF, final Reference serverRef, boolean underlay) {
    return pathsF.map(
        new Mapper<List<List<Path>>, Void>() {
          @Override
          public Void apply(List<List<Path>> pathList) {
            for (List<Path> paths : pathList) {
              for (Path path : paths) {
                topologyBuilder.addPath(path);
                boolean isNSXTPath = false;
                for (PathComponent pc : path.getPathNodes()) {
                  if (!(pc instanceof PathNode)) {
                    // ignore relations
                    continue;
                  }
                  PathNode pn = (PathNode) pc;
                  ModelKey key = ModelKey.create(pn.getNode().getId());
                    // The scan stops at the first logical port, because one is enough to classify
                    // the whole path as NSX-T.
                    if (key.getObjectType() == ObjectType.NSXT_LOGICAL_PORT_VALUE) {
                      isNSXTPath = true;
                      break;
                    }
                }
                if (isNSXTPath) {
                  if (underlay) {
                      logger.info("NSX-T underlay path for VM {}. adding edge with TN.", vmKey.getKey());
                      vmToVMTopologyUtils.processVMFromNSXT(modelGraph,graphBuilder,vmKey);
                  }
                  path.getPathNodes().stream()
                      .filter(pc -> pc instanceof PathNode)
                      .forEach(
                          pc -> {
                            PathNode pn = (PathNode) pc;
                            ModelKey key = ModelKey.create(pn.getNode().getId());
                            processNsxtPathNode(key, pn, serverRef);
                          });

                } else if(isPathVMC(path)){
                  logger.info("VMC underlay path for VM {}.", vmKey.getKey());
                  processVMCPath(path);

                } else {
                  // The VM's host relation is expanded again for every plain path, before that
                  // path's nodes are handled.
                  processInline(vmKey, "host");
                  path.getPathNodes().stream()
                      .filter(pc -> pc instanceof PathNode)
                      .forEach(
                          pc -> {
                            PathNode pn = (PathNode) pc;
                            ModelKey key = ModelKey.create(pn.getNode().getId());
                            processPathNode(key);
                          });
                }

                PathUtils.addPathToGraph(topologyBuilder.getTopologyGraphBuilder(), path);
              }
            }
            return null;
          }
        },
        ec);
  }

  /**
   * Synchronous form of process, run on whichever thread calls it; from addPathsToGraph that is a
   * thread of ec.
   */
  protected List<ModelVertex> processInline(ModelKey start, String relations) {
    Processor<Vertex, Vertex> processor =
        new PathProcessorBuilder(modelGraph).start(start.getKey()).rel(relations).build();
    return graphProgramHelper.process(processor, graphBuilder, true);
  }

  /**
   * Returns true at the first host logical port node; relation components are skipped.
   */
  private boolean isPathVMC(Path path) {
    for (PathComponent pc : path.getPathNodes()) {
      if (!(pc instanceof PathNode)) {
        // ignore relations
        continue;
      }
      PathNode pn = (PathNode) pc;
      ModelKey key = ModelKey.create(pn.getNode().getId());
      if (key.getObjectType() == ObjectType.HOST_LOGICAL_PORT_VALUE) {
        return true;
      }
    }
    return false;
  }
}
