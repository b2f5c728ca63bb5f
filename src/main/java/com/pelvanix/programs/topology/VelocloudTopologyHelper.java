/*
 * Looks up Velocloud SD-WAN objects tied to a VLAN and builds layer-3 topology graph nodes for
 * them, reading each entity's canonical form from a read session. The VLAN lookups run a text
 * search built from the VLAN's backing network id, then can keep only the L2 networks whose
 * network addresses contain a given IPv4 address. The node builders fetch a Velocloud L2, router
 * interface, logical router or gateway and pass its fields to Layer3NodeUtils;
 * createRouterNodeForRI chains into createVelocloudRouterNode. Whether the SDWAN feature is
 * enabled is checked once in the constructor, and when it is off the VLAN lookups return empty
 * sets.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.VeloCloudGateway;
import com.pelvanix.model.velocloud.VeloCloudLayer2Network;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;
import com.pelvanix.programs.layer3.Layer3NodeUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocloudTopologyHelper {
  private static final Logger logger = LoggerFactory.getLogger(VelocloudTopologyHelper.class.getName());
  
  /**
   * Search query template; getVelocloudL2ForVlan fills %s with the VLAN's backing network id, not
   * with its model key.
   */
  static final String VELOCLOUD_L2_WHERE_VLAN = "sdwan l2 network where vlan id = %s";
  private final int customerId;
  private final IReadSession session;
  private final SearchUtils searchUtils;

  /**
   * Computed once at construction and final, so a feature setting changed later is not seen by
   * this instance.
   */
  private final boolean isVelocloudFeatureSupported;
  
  public VelocloudTopologyHelper(int customerId, IReadSession session, SearchUtils searchUtils) {
    this.customerId = customerId;
    this.session = session;
    this.searchUtils = searchUtils;
    // Must stay after the three assignments above because the check reads session and customerId;
    // if the check throws, its RuntimeException escapes and no helper is built.
    this.isVelocloudFeatureSupported = isVelocloudFeatureSupported();
  }

  /**
   * Loads the VLAN by model key and delegates to the entity overload; a missing VLAN is logged and
   * yields an empty set rather than an exception.
   */
  public Set<ModelKey> getVelocloudL2ForVlan(ModelKey vlanMk) throws Exception {
    // 12 is the object type of a VLAN layer 2 network
    Preconditions.checkArgument(vlanMk.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE);
    VlanLayer2Network vlan = session.<VlanLayer2Network>get(vlanMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (vlan == null) {
      logger.error("Vlan is null for mk={}", vlanMk);
      return Collections.<ModelKey>emptySet();
    }
    return getVelocloudL2ForVlan(vlan);
  }

  /**
   * Finds the Velocloud L2 networks for the VLAN, then narrows them to those containing ip; a null
   * or non-IPv4 ip leaves the set unfiltered.
   */
  public Set<ModelKey> getVelocloudL2ForVlanAndIP(ModelKey vlanMk, String ip) throws Exception {
    Preconditions.checkArgument(vlanMk.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE);
    Set<ModelKey> veloL2s = getVelocloudL2ForVlan(vlanMk);
    if (NullOrEmpty.isTrue(veloL2s)) {
      logger.info("No Velocloud L2 found for vlan {}", vlanMk);
      return Collections.emptySet();
    } else {
      return selectVeloL2ForIP(veloL2s, ip);
    }
  }

  /**
   * Same flow as the model-key overload, but it neither loads the VLAN nor checks its object type.
   */
  public Set<ModelKey> getVelocloudL2ForVlanAndIP(VlanLayer2Network vlan, String ip) throws Exception {
    Set<ModelKey> veloL2s = getVelocloudL2ForVlan(vlan);
    if (NullOrEmpty.isTrue(veloL2s)) {
      logger.info("No Velocloud L2 found for vlan {}", vlan.getModelKey());
      return Collections.emptySet();
    } else {
      return selectVeloL2ForIP(veloL2s, ip);
    }
  }
  
  /**
   * Gets Velocloud L2 modelkey for a particular Vlan L2
   * @param vlanLayer2Network
   * @return empty set if the SDWAN feature is not supported, else a set of velocloud L2 modelkeys for this vlan
   * @throws Exception 
   */
  public Set<ModelKey> getVelocloudL2ForVlan(VlanLayer2Network vlanLayer2Network) throws Exception {
    // This return comes before the null check, so with SDWAN disabled a null VLAN yields an empty
    // set instead of an exception.
    if(!isVelocloudFeatureSupported) {
      logger.info("FeatureType {} not supported.", ObjectInfo.FeatureType.SDWAN);
      return Collections.emptySet();
    } 
    Preconditions.checkNotNull(vlanLayer2Network);
    // Blocks on the search future; for a backing network id of 100 the query reads "sdwan l2
    // network where vlan id = 100".
    SearchUtils.QueryResult queryResult = searchUtils
        .runSearch(customerId, String.format(VELOCLOUD_L2_WHERE_VLAN,
           vlanLayer2Network.getBackingNetwork().getNetworkId()))
        .get();
    return DocIds.toMksSet(queryResult.getDocIds());  
  }
      

  /**
   * @param veloL2Mk: ModelKey of a Velocloud Layer2 Network 
   * @return Velocloud L2 node or null
   * @throws Exception
   */
  public Node createVelocloudL2Node(ModelKey veloL2Mk) throws Exception {
    // A key that is not a Velocloud L2 fails with IllegalArgumentException; a key with no stored
    // entity is logged and returns null.
    Preconditions.checkArgument(VelocloudModelUtils.isVelocloudL2(veloL2Mk));    
    VeloCloudLayer2Network veloCloudLayer2Network = session.<VeloCloudLayer2Network>get(veloL2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (veloCloudLayer2Network == null) {
      logger.error("Velocloud l2 network is null for mk {}", veloL2Mk);
      return null;
    } else {
      return Layer3NodeUtils.createL3L3NetworkNode(veloL2Mk, veloCloudLayer2Network.getNetworkAddresses());
    }
  }
  
  /**
   * @param veloL2Mk: ModelKey of a Velocloud Layer2 Network 
   * @return Node for Router interface for a Velocloud Layer 2 Network. The router interface chosen
   *         is indeterminate at random.
   * @throws Exception
   */
  public Node createRouterInterfaceNodeForL2(ModelKey veloL2Mk) throws Exception {    
    Preconditions.checkArgument(VelocloudModelUtils.isVelocloudL2(veloL2Mk));
    // This call returns null when the L2 entity is missing, and the check below handles that the
    // same way as an empty set.
    Set<ModelKey> lanInterfaces = getRouterInterfacesForL2(veloL2Mk);
    if (NullOrEmpty.isTrue(lanInterfaces)) {
      logger.error("Null or empty lan interfaces found for l2mk={}", veloL2Mk);
      return null;
    }
    // Sets from Collectors.toSet have no defined order, so when an L2 has several gateway
    // interfaces the chosen one can differ between runs.
    ModelKey velocloudRiMk = lanInterfaces.iterator().next();
    RouterInterface routerInterface = session.<RouterInterface>get(velocloudRiMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (routerInterface == null) {
      logger.error("Router Interface is null for mk={}", velocloudRiMk);
      return null;
    }
    // The interface type is optional; when it is null, null is passed on instead of calling
    // getValue.
    String riType = routerInterface.getRouterInterfaceType() == null ? null : routerInterface.getRouterInterfaceType().getValue();
    return Layer3NodeUtils.createL3RouterInterfaceVertex(velocloudRiMk,  routerInterface.getInterfaceName(), 
        routerInterface.getUplink(), Collections.emptySet(), routerInterface.isConnected(), routerInterface.getMtu(), routerInterface.getLbState(), riType);
  }
  
  public Node createRouterNodeForRI(ModelKey routerInterfaceMk) throws Exception {
    // Resolves the router that owns a router interface and builds its node through
    // createVelocloudRouterNode, which throws IllegalArgumentException unless that router key is a
    // Velocloud VRF.
    Preconditions.checkArgument(ModelUtils.isRouterInterface(routerInterfaceMk));
    RouterInterface routerInterface = session.<RouterInterface>get(routerInterfaceMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (routerInterface == null) {
      logger.error("Router Interface is null for mk={}", routerInterfaceMk);
      return null;
    }
    
    // An interface with no router reference cannot be followed further, so null is returned
    // instead of a node.
    if (routerInterface.getRouter() == null) {
      logger.error("Router is not set in Router Interface with mk {}", routerInterfaceMk);
      return null;
    }
    return createVelocloudRouterNode(routerInterface.getRouter().getModelKey());
  }
  
    
  public Node createVelocloudRouterNode(ModelKey routerMk) throws Exception {
    // Only Velocloud VRF keys are accepted; a missing logical router is logged and returns null.
    Preconditions.checkArgument(VelocloudModelUtils.isVelocloudVrf(routerMk));
    VeloCloudLogicalRouter veloCloudLogicalRouter = session.<VeloCloudLogicalRouter>get(routerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (veloCloudLogicalRouter == null) {
      logger.error("Velocloud Logical Router is null for mk={}", routerMk);
      return null;
    }
    // Only the parent's key string is passed on, and it is null for a router that has no parent
    // VRF.
    String parentKey = veloCloudLogicalRouter.getParentVrf() == null ? null : veloCloudLogicalRouter.getParentVrf().getModelKey().getKey();
    // The eighth argument is fixed to false for every Velocloud router node built here.
    Node node = Layer3NodeUtils.createL3RouterNode(routerMk, veloCloudLogicalRouter.getName(), 
        veloCloudLogicalRouter.getSubTypesEnum(), veloCloudLogicalRouter.isNatEnabled(), veloCloudLogicalRouter.isCloudVPN(), 
        veloCloudLogicalRouter.getChildVrfs(), veloCloudLogicalRouter.getIpsecVPNService(), 
        false, 
        parentKey);
    return node;
  }

  public Node createGatewayNode(ModelKey gatewayMk) throws Exception {
    Preconditions.checkArgument(VelocloudModelUtils.isVelocloudGateway(gatewayMk));
    VeloCloudGateway veloCloudGateway = session.<VeloCloudGateway>get(gatewayMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (veloCloudGateway == null) {
      logger.error("Velocloud Gateway is null for mk={}", gatewayMk);
      return null;
    }
    // Only the first element the sub-type collection yields is used; when the collection is empty,
    // subType stays null.
    ObjectType subType = null;
    if (NullOrEmpty.isFalse(veloCloudGateway.getSubTypesEnum())) {
      subType = veloCloudGateway.getSubTypesEnum().iterator().next();
    }
    Node node = Layer3NodeUtils.createL3GatewayVertex(gatewayMk, veloCloudGateway.getName(), subType, null);
    return node;
  }

  public Set<ModelKey> getRouterInterfacesForL2(ModelKey veloL2Mk) throws Exception {
    // Collects the model keys of the L2's gateway router interfaces; it returns null, not an empty
    // set, when the L2 entity is missing, so callers must handle null.
    Preconditions.checkArgument(VelocloudModelUtils.isVelocloudL2(veloL2Mk));    
    VeloCloudLayer2Network veloCloudLayer2Network = session.<VeloCloudLayer2Network>get(veloL2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (veloCloudLayer2Network == null) {
      logger.error("Velocloud l2 network is null for mk {}", veloL2Mk);
      return null;
    } else {
      return veloCloudLayer2Network.getGatewayRouterNetworkInterfaces().stream().map(rrnic -> rrnic.getModelKey())
      .collect(Collectors.toSet());
    }
  }
  
  /**
   * @param veloL2Mks: A set of Velocloud L2 Modelkey
   * @param ip: IP to look for
   * @return Selects the Velocloud L2 modelkey which contains the IP. Some Velo L2 MKs are irrelevant for IP, so prune them.
   * @throws Exception
   */
  private Set<ModelKey> selectVeloL2ForIP(Set<ModelKey> veloL2Mks, String ip) throws Exception {
    if (NullOrEmpty.isTrue(veloL2Mks)) {
      return Collections.emptySet();
    } else if (ip == null || !IpAddress.isIpV4(ip)) {
      return veloL2Mks; // we dont know IP.. cant filter.
    } else {
      Set<ModelKey> resultL2s = new HashSet<>();
      // Each candidate costs one session read in isIPinVeloL2, and a candidate missing from the
      // store is dropped from the result.
      for (ModelKey veloL2 : veloL2Mks) {
        if (isIPinVeloL2(veloL2, ip)) {
          resultL2s.add(veloL2);
        }
      }
      return resultL2s;
    }
  }
  
  /**
   * Loads the L2 and reports whether ip falls within any of its network addresses, stopping at the
   * first match; a missing entity counts as no match.
   */
  private boolean isIPinVeloL2(ModelKey veloL2Mk, String ip) throws Exception {    
    // 1210 is the object type of a Velocloud layer 2 network
    Preconditions.checkArgument(veloL2Mk.getObjectType() == ObjectType.VELOCLOUD_L2_NETWORK_VALUE);
    VeloCloudLayer2Network veloCloudLayer2Network = (VeloCloudLayer2Network)session.get(veloL2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
    if (veloCloudLayer2Network == null) {
      logger.error("Velocloud L2 Network is null for mk={}", veloL2Mk);
      return false;
    }
    for (IpAddress subnet : veloCloudLayer2Network.getNetworkAddresses()) {
      if (IpAddressUtils.isInRange(ip, subnet)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isVelocloudFeatureSupported() {
    // Builds a policy manager from system properties and the session's config store, plus a data
    // model from resources, then asks the feature manager about SDWAN for this customer; any
    // failure is logged and rethrown as an unchecked exception.
    try {
      IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
      DataModel dataModel = DataModelFactory.createFromResources();
      FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
      return featureManager.isFeatureEnabled(customerId, ObjectInfo.FeatureType.SDWAN);
    } catch (Exception e) {
      CommonUtils.logException(logger, e, "Exception occurred while checking if Velocloud Feature is enabled or not.");
      throw new RuntimeException("Failed to create FeatureManager", e);
    }
  }

}
