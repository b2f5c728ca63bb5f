package com.pelvanix.programs.topology;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CIF;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouteLabel;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.FirewallContext;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallConfigData;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programs.topology.helper.TopologyProtectionHelper;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import scala.concurrent.Future;

public class ComputeVMToVMTopology extends BaseComputeTopology {

  private FirewallContextFactory firewallContextFactory;
  private final VMToVMTopologyUtils vmToVMTopologyUtils;
  private UIPathFirewallHelper firewallHelper = null;
  /**
   * Keys are VRF key strings. Each value holds the SR router keys that stand in for that VRF in
   * getVrfIpInfos.
   */
  private final ConcurrentMap<String, Set<String>> tierRouterToSr;
  private final TopologyProtectionHelper topologyProtectionHelper;
  private Integer customerId;
  IPolicyManager policyManager;

  private void addFirewallContextNode(NumberedNetworkInterface srcNic,
                                      NumberedNetworkInterface destNic, Set<ModelKey> fwMks,
                                      Set<ModelKey> _fwRuleMkSet, NumberedNetworkInterface appliedToNic)
      throws Exception {

    // Nothing is added unless there is an appliedTo NIC and both the firewall set and the rule set
    // pass NullOrEmpty.isFalse. Later steps call fwMks.size() and read appliedToNic without
    // further checks.
    if (appliedToNic == null || !NullOrEmpty.isFalse(fwMks) || !NullOrEmpty
        .isFalse(_fwRuleMkSet)) {
      return;
    }

    // for efficiency, first collect the rule data,
    // and then follow several iterations of filtering
    // e.g. filter on direction (toward or away), filter on appliedTo

    // 1) Collect rules
    Pair<Boolean, Iterable<ModelKey>> result =
        topologyProtectionHelper.applyRuleProtection(_fwRuleMkSet);
    // From here on the rules are the ones returned by rule protection, not _fwRuleMkSet. The flag
    // is passed unchanged to every node created below.
    Set<ModelKey> fwRuleMkSet = Sets.newHashSet(result.getRight());

    boolean isRuleProtectionApplied = result.getLeft();


    // Read its associated Vm to check if there is a firewall
    boolean isVMManagedByNSXT = false;
    Set<ModelKey> associatedMks = new HashSet<>();
    // A vNIC whose VM is not behind the firewall ends the method with no nodes. A CIF counts as
    // NSX-T managed and adds its NSGroups as extra appliedTo matches. Any other interface keeps
    // the flag false and has no extra matches.
    if (ModelUtils.isVnic(appliedToNic)) {
      ModelKey vmMk = ModelUtils.getVmForInterface(appliedToNic);
      isVMManagedByNSXT = vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vmMk);

      //No firewall drop path computation.
      if (!vmwareUtils.isVmBehindFirewall(vmMk)) {
        logger.info("VM {} is not behind NSX firewall.", vmMk);
        return;
      }
    } else if (KubernetesUtils.isCIF(appliedToNic.getModelKey())) {
      isVMManagedByNSXT = true;
      // For CIF lookup for associated NSGroups.
      Set<ModelKey> associatedNSGroups =
          firewallHelper.getAssociatedNSGroups(entityUtils, appliedToNic);
      associatedMks.addAll(associatedNSGroups);
    }

    // 2) Now filter the rules based on appliedTo
    Set<RuleDataDO> rulesNarrowedOnAppliedTo =
        firewallContextFactory.filterOnAppliedTo(fwRuleMkSet, appliedToNic, associatedMks);

    logger.info("Count of Rules Narrowed On Applied To={}", rulesNarrowedOnAppliedTo.size());

    // 3) Now filter on direction
    Set<RuleDataDO> rulesFilteredOnDirection = firewallContextFactory.filterOnDirection(
        rulesNarrowedOnAppliedTo, srcNic != null ? srcNic.getModelKey() : null,
        destNic != null ? destNic.getModelKey() : null, appliedToNic.getModelKey());

    logger.info("Count of Rules Filtered On Direction={}", rulesFilteredOnDirection.size());

    // 4) *****************FILTER ON REDIRECT (srcMk maybe be an L3 origin... via availability
    // policy)**********************
    // First, filter MKs
    logger.info("Count of firewalls prior to filter on redirect rules={}", fwMks.size());
    // fwMks is replaced by the redirect-filtered set, so contexts are built only for firewalls
    // that survive this step.
    fwMks = vmToVMTopologyUtils.filterFirewallBasedOnRedirect(fwMks, rulesFilteredOnDirection);
    logger.info("Count of firewall MKs filtered on redirect rule={}", fwMks.size());

    // now get the context objects
    Set<FirewallContext> fwContexts = getContextData(srcNic, destNic, isVMManagedByNSXT,
        fwMks, appliedToNic.getModelKey(), rulesFilteredOnDirection);
    if (fwContexts != null) {
      logger.info("Firewall Contexts Count={}", fwContexts.size());
      for (FirewallContext fwC : fwContexts) {
        // create graph nodes for this firewall context
        graphProgramHelper.addFirewallContextNode(graphBuilder, fwC, isRuleProtectionApplied);
      }
    }
  }

  /**
   * Fills the pair's sets in place, so both sets must be mutable. A cluster that matches both
   * endpoints adds its firewall to both sides. Clusters missing a cluster or firewall reference
   * are skipped. Any failure is logged and swallowed, which can leave the sets partly filled.
   */
  private void addCheckpointFWMks(Pair<Set<ModelKey>, Set<ModelKey>> pairofEndPointFwSets,
                                  ModelKey cluster1Mk, ModelKey cluster2Mk) {
    try {
      // getting list of all checkpoint gateway cluster MKs
      Iterable<ModelKey> gatewayClusterMks = session
          .getAllModelKeys(customerId, ObjectType.CHECKPOINT_GATEWAY_CLUSTER,
              BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<GenericFirewallDeviceGroupData> gatewayClusters = sessionUtils
          .getEntities(gatewayClusterMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      for (GenericFirewallDeviceGroupData gatewayCluster : gatewayClusters) {
        if (gatewayCluster.getCluster() != null && gatewayCluster.getFirewall() != null) {
          ModelKey gatewayClusterMk = gatewayCluster.getCluster().getModelKey();
          ModelKey gatewayClusterFwMk = gatewayCluster.getFirewall().getModelKey();
          if (gatewayClusterMk.equals(cluster1Mk)) {
            pairofEndPointFwSets.getLeft().add(gatewayClusterFwMk);
          }
          if (gatewayClusterMk.equals(cluster2Mk)) {
            pairofEndPointFwSets.getRight().add(gatewayClusterFwMk);
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error while getting checkpoint fw mks", e);
    }
  }



  private Set<FirewallContext> getContextData(IEntity srcEntity, IEntity destEntity,
                                              boolean isVMManagedByNSXT, Set<ModelKey> fwmks,
                                              ModelKey appliedAt, Iterable<RuleDataDO> fwRules)
      throws Exception {
    ModelKey srcEntityMk = getEndpointEntityMk(srcEntity);
    ModelKey destEntityMk = getEndpointEntityMk(destEntity);
    return firewallContextFactory
        .getContextData(fwmks, appliedAt, isVMManagedByNSXT, srcEntityMk, destEntityMk, fwRules);

  }

  /**
   * Maps an endpoint to the entity that firewall contexts are built on: a vNIC to its VM, a CIF to
   * the entity it is connected to. Anything else, or a CIF with no connection, gives null.
   */
  private ModelKey getEndpointEntityMk(IEntity srcEntity) {
    if (srcEntity == null)
      return null;
    if (ModelUtils.isVnic(srcEntity)) {
      return ModelUtils.getVmForInterface((NumberedNetworkInterface) srcEntity);
    }
    if (KubernetesUtils.isCIF(srcEntity.getModelKey())) {
      Reference connectedTo = ((CIF) srcEntity).getConnectedTo();
      if (connectedTo != null) {
        return connectedTo.getModelKey();
      }
      logger.info("pod not found for CIF {}", srcEntity.getModelKey());
    }
    return null;
  }


  /**
   * Runs the traversal from start's key along the given relations on executor. The future
   * completes with the vertices that graphProgramHelper returns.
   */
  private Future<List<ModelVertex>> process(final ModelKey start, final String relations) {
    return Futures.future(new Callable<List<ModelVertex>>() {
      @Override
      public List<ModelVertex> call() {
        // for each src.. get set of dests
        Processor<Vertex, Vertex> processor =
            new PathProcessorBuilder(ComputeVMToVMTopology.this.modelGraph).start(start.getKey())
                .rel(relations).build();

        return graphProgramHelper.process(processor, graphBuilder, true);
      }
    }, ExecutionContexts.fromExecutor(executor));
  }


  /**
   * Builds one VrfIpInfo per VRF on the route. A segment's fromVRF gets that segment's IPs as its
   * after IP, and its toVRF gets them as its before IP. For segments s1 (A to B) then s2 (B to C),
   * the result is A with after=s1, B with before=s1 and after=s2, and C with before=s2.
   */
  private List<VrfIpInfo> getVrfIpInfos(Map<ModelKey, InterfaceInfo> vrfInterfaces,
                                        List<RouteSegment> segments) {
    Map<ModelKey, SrcDstIp> vrfToBeforeIpMap = Maps.newHashMap();
    Map<ModelKey, SrcDstIp> vrfToAfterIpMap = Maps.newHashMap();
    // possible enhancement: issue is that vrf mk is mapped with before and after ip, in case of
    // tiersr, router id should be part of mapping, vrfMk's between tiersr and firewall are special,
    // so can be matched separately for ingress/egress traffic
    Set<ModelKey> vrfMks = Sets.newLinkedHashSet();
    segments.stream().forEach(s -> {
      if (s.getFromVRF() != null) {
        // Tier router VRFs listed in tierRouterToSr are replaced by each of their SR routers, so
        // one segment can fill the entries of several routers.
        if (tierRouterToSr.containsKey(s.getFromVRF().getKey())) {
          Set<String> srRouters = tierRouterToSr.get(s.getFromVRF().getKey());
          for (String srRouter : srRouters) {
            vrfToAfterIpMap.put(ModelKey.create(srRouter),
                new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
            vrfMks.add(ModelKey.create(srRouter));
          }
        } else {
          // A later segment through the same VRF overwrites the earlier one, so only the last
          // before IP and the last after IP per VRF survive.
          vrfToAfterIpMap.put(s.getFromVRF(),
              new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
          vrfMks.add(s.getFromVRF());
        }
      }
      if (s.getToVRF() != null) {
        if (tierRouterToSr.containsKey(s.getToVRF().getKey())) {
          Set<String> srRouters = tierRouterToSr.get(s.getToVRF().getKey());
          for (String srRouter : srRouters) {
            vrfToBeforeIpMap.put(ModelKey.create(srRouter),
                new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
            vrfMks.add(ModelKey.create(srRouter));
          }
        } else {
          vrfToBeforeIpMap.put(s.getToVRF(),
              new SrcDstIp(s.getSrcIp().getIpAddress(), s.getDstIp().getIpAddress()));
          vrfMks.add(s.getToVRF());
        }
      }
    });

    List<VrfIpInfo> vrfIpInfos = Lists.newLinkedList();
    // A VRF with no entry in one of the maps gets null for that field. vrfInterfaces is looked up
    // with the substituted SR key, not the tier router key.
    vrfMks.stream().forEach(vrfMk -> vrfIpInfos.add(new VrfIpInfo(vrfMk, vrfToBeforeIpMap.get(vrfMk),
        vrfToAfterIpMap.get(vrfMk), vrfInterfaces.get(vrfMk))));
    return vrfIpInfos;
  }

  /**
   * Only POLICYMANAGER_FIREWALL keys are fetched. Of those, only config entities whose firewall
   * type equals "GatewayFirewallConfig", ignoring case, are kept. An empty input gives an empty
   * set.
   */
  private Set<ModelKey> getGatewayFirewalls(Set<ModelKey> firewallMks) throws Exception {
    // only policy manager firewalls can be gateway firewalls
    Set<ModelKey> policyMangerMks = firewallMks.stream()
        .filter(mk -> ObjectType.POLICYMANAGER_FIREWALL.getNumber() == mk.getObjectType())
        .collect(Collectors.toSet());
    Iterable<IEntity> firewalls = sessionUtils
        .getEntities(policyMangerMks, BaseCoreEntity.PropertyName._canonical.name()).get();
    Set<ModelKey> gfwMks = new HashSet<>();
    for (IEntity entity : firewalls) {
      if (entity instanceof PolicyManagerFirewallConfigData) {
        String firewallType = ((PolicyManagerFirewallConfigData) entity).getFirewallType();
        if ("GatewayFirewallConfig".equalsIgnoreCase(firewallType)) {
          gfwMks.add(entity.getModelKey());
        }
      }
    }
    return gfwMks;
  }

  /**
   * Any failure to read or parse the setting, including a missing value, falls back to 0 and is
   * logged as a warning.
   */
  private Integer getVMVMPathComputationLimit() {
    Integer vmvmPathComputationLimit = 0;
    try {
      vmvmPathComputationLimit = Integer.parseInt(policyManager.getSystemValue(customerId,
          IPolicyManager.NAMESPACE.POLICY.value,
          IPolicyManager.PROPERTY.VM_VM_PATH_COMPUTATION_LIMIT.value).toString());
      logger.info("vmvmPathComputationLimit configuration : {} ", vmvmPathComputationLimit);
    } catch (Exception e) {
      logger.warn("Invalid vmvmPathComputationLimit. Using defaults {} ", vmvmPathComputationLimit);
    }
    return vmvmPathComputationLimit;
  }

  /**
   * A VRF with its in and out interface names. The no-arg constructor leaves all three null, and
   * there are no setters.
   */
  public static final class InterfaceInfo {
    private ModelKey vrfMk;
    private String inInterface;
    private String outInterface;

    public InterfaceInfo() {
      super();
    }

    public InterfaceInfo(ModelKey vrfMk) {
      this.vrfMk = vrfMk;
    }

    public InterfaceInfo(ModelKey vrfMk, String inInterface, String outInterface) {
      super();
      this.vrfMk = vrfMk;
      this.inInterface = inInterface;
      this.outInterface = outInterface;
    }

    public String getInInterface() {
      return inInterface;
    }

    public String getOutInterface() {
      return outInterface;
    }

    public ModelKey getVrfMk() {
      return vrfMk;
    }

    @Override
    public String toString() {
      return "InterfaceInfo{" +
          "vrfMk=" + vrfMk +
          ", inInterface='" + inInterface + '\'' +
          ", outInterface='" + outInterface + '\'' +
          '}';
    }
  }

  public static final class RouteInfo {

    private String network;
    private String nextHop;
    private InterfaceInfo interfaceInfo;
    private RouteLabel vpnLabel;
    private RouteLabel transportLabel;

    public RouteInfo() {
      super();
    }

    private RouteInfo(String network, String nextHop) {
      super();
      this.network = network;
      this.nextHop = nextHop;
    }

    public String getNetwork() {
      return network;
    }

    public void setNetwork(String network) {
      this.network = network;
    }

    public String getNextHop() {
      return nextHop;
    }

    public void setNextHop(String nextHop) {
      this.nextHop = nextHop;
    }

    public InterfaceInfo getInterfaceInfo() {
      return interfaceInfo;
    }

    public void setInterfaceInfo(InterfaceInfo interfaceInfo) {
      this.interfaceInfo = interfaceInfo;
    }

    public RouteLabel getVpnLabel() {
      return vpnLabel;
    }

    public void setVpnLabel(RouteLabel vpnLabel) {
      this.vpnLabel = vpnLabel;
    }

    public RouteLabel getTransportLabel() {
      return transportLabel;
    }

    public void setTransportLabel(RouteLabel transportLabel) {
      this.transportLabel = transportLabel;
    }

    @Override
    public String toString() {
      return "RouteInfo{" +
          "network='" + network + '\'' +
          ", nextHop='" + nextHop + '\'' +
          ", interfaceInfo=" + interfaceInfo +
          ", vpnLabel =" + vpnLabel +
          ", transportLabel =" + transportLabel +
          '}';
    }
  }

  @VisibleForTesting
  public static final class VRFRouteInfo {


    private final List<RouteInfo> routeInfos = Lists.newArrayList();
    private ModelKey vrfMk;

    public VRFRouteInfo() {
      super();
    }

    private VRFRouteInfo(ModelKey vrfMk) {
      this.vrfMk = vrfMk;
    }

    public ModelKey getVrfMk() {
      return vrfMk;
    }

    public List<RouteInfo> getRouteInfos() {
      return routeInfos;
    }

    /**
     * Clears first, so a null or empty argument leaves the list empty rather than unchanged. The
     * field itself is final, and getRouteInfos hands out that same list.
     */
    private void setRouteInfos(List<RouteInfo> routeInfos) {
      this.routeInfos.clear();
      if (NullOrEmpty.isFalse(routeInfos)) {
        this.routeInfos.addAll(routeInfos);
      }
    }

    @Override
    public String toString() {
      return "VRFRouteInfo{" +
          "vrfMk=" + vrfMk +
          ", routeInfos=" + routeInfos +
          '}';
    }
  }

  /**
   * A VRF with the IPs recorded for it as before and after, plus its interface info. Equality and
   * hashCode cover all four fields and accept nulls.
   */
  public static class VrfIpInfo {
    private ModelKey vrfMk;
    private SrcDstIp beforeIp;
    private SrcDstIp afterIp;
    private InterfaceInfo interfaceInfo;


    public VrfIpInfo() {}

    public VrfIpInfo(ModelKey vrfMk, SrcDstIp beforeIp, SrcDstIp afterIp,
                     InterfaceInfo interfaceInfo) {
      this.vrfMk = vrfMk;
      this.beforeIp = beforeIp;
      this.afterIp = afterIp;
      this.interfaceInfo = interfaceInfo;
    }

    public ModelKey getVrfMk() {
      return vrfMk;
    }

    public SrcDstIp getBeforeIp() {
      return beforeIp;
    }

    public SrcDstIp getAfterIp() {
      return afterIp;
    }

    public InterfaceInfo getInterfaceInfo() {
      return interfaceInfo;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      VrfIpInfo vrfIpInfo = (VrfIpInfo) o;

      if (vrfMk != null ? !vrfMk.equals(vrfIpInfo.vrfMk) : vrfIpInfo.vrfMk != null) return false;
      if (beforeIp != null ? !beforeIp.equals(vrfIpInfo.beforeIp) : vrfIpInfo.beforeIp != null)
        return false;
      if (afterIp != null ? !afterIp.equals(vrfIpInfo.afterIp) : vrfIpInfo.afterIp != null)
        return false;
      // InterfaceInfo does not override equals, so two VrfIpInfo values match only when they share
      // the same InterfaceInfo instance or both have none.
      return interfaceInfo != null ? interfaceInfo.equals(vrfIpInfo.interfaceInfo) :
          vrfIpInfo.interfaceInfo == null;
    }

    @Override
    public int hashCode() {
      int result = vrfMk != null ? vrfMk.hashCode() : 0;
      result = 31 * result + (beforeIp != null ? beforeIp.hashCode() : 0);
      result = 31 * result + (afterIp != null ? afterIp.hashCode() : 0);
      result = 31 * result + (interfaceInfo != null ? interfaceInfo.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "VrfIpInfo{" +
          "vrfMk=" + vrfMk +
          ", beforeIp=" + beforeIp +
          ", afterIp=" + afterIp +
          ", interfaceInfo=" + interfaceInfo +
          '}';
    }
  }

  public static class SrcDstIp {


    private String srcIp;
    private String dstIp;

    public SrcDstIp() {
      super();
    }

    public SrcDstIp(String srcIp, String dstIp) {
      super();
      this.srcIp = srcIp;
      this.dstIp = dstIp;
    }

    public String getSrcIp() {
      return srcIp;
    }

    public String getDstIp() {
      return dstIp;
    }

    /**
     * Returns a new instance. Equality depends on order, so a pair equals its flip only when both
     * IPs are equal.
     */
    public SrcDstIp flip() {
      return new SrcDstIp(dstIp, srcIp);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SrcDstIp srcDstIp = (SrcDstIp) o;

      if (srcIp != null ? !srcIp.equals(srcDstIp.srcIp) : srcDstIp.srcIp != null) return false;
      return dstIp != null ? dstIp.equals(srcDstIp.dstIp) : srcDstIp.dstIp == null;
    }

    @Override
    public int hashCode() {
      int result = srcIp != null ? srcIp.hashCode() : 0;
      result = 31 * result + (dstIp != null ? dstIp.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "SrcDstIp{" +
          "srcIp='" + srcIp + '\'' +
          ", dstIp='" + dstIp + '\'' +
          '}';
    }
  }

  public static class GenericFirewallVRF {
    ModelKey mk;
    ModelKey ingressInterface;
    ModelKey egressInterface;
    Reference firewall;
    ModelKey device;
    /**
     * firewall and device are not set here. They stay null until assigned directly through the
     * package-private fields, and toString leaves device out.
     */
    public GenericFirewallVRF(ModelKey mk,ModelKey ingressInterface,ModelKey egressInterface){
      this.mk = mk;
      this.ingressInterface = ingressInterface;
      this.egressInterface = egressInterface;
    }

    @Override
    public String toString() {
      return "GenericFirewallVRF{" +
              "mk=" + mk +
              ", ingressInterface=" + ingressInterface +
              ", egressInterface=" + egressInterface +
              ", firewall=" + firewall +
              '}';
    }
    public Reference getFirewall() {
      return firewall;
    }

    public ModelKey getDevice() {
      return device;
    }
  }

  public enum PathDirection {
    FORWARD, REVERSE,
  }

  protected enum PathProperty {
    DIRECTION, TYPE,
  }

  private enum PathTypes {
    UNDERLAY, OVERLAY
  }
}
