/*
 * Turns a Velocloud routing path, an ordered list of entities, into the path shown to the user by
 * dropping, replacing or copying each entity. A Velocloud L2 becomes a dummy host logical port
 * cached in the shared dummyHostLPMap, unless a virtual router NIC sits beside it, in which case
 * it is dropped. A Velocloud VRF becomes its router device unless the same L2 sits on both sides
 * of it. Whole paths go through handleIpToIpPath and NIC-to-NIC spans go through
 * resolveCloudNicToNic, and both walk the list with processVelocloudPath. The neighbour checks
 * find positions in fullRoutingPath by model key, so they read the path given to the constructor,
 * not the output being built.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.velocloud.VeloCloudLogicalRouter;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class VelocloudUIPathResolver implements IUIPathResolver, ICloudUIPathResolver {

  /**
   * Ordered entities of the full route; it is only read here, and every index in this class refers
   * to it.
   */
  private final List<IEntity> fullRoutingPath;
  /**
   * Keyed by the L2 model key string; because the map comes from the caller, one dummy node per L2
   * is reused across calls and across instances given the same map.
   */
  private final ConcurrentMap<String, PathNode> dummyHostLPMap;
  
  VelocloudUIPathResolver(List<IEntity> fullRoutingPath, ConcurrentMap<String, PathNode> dummyHostLPMap) {
    this.fullRoutingPath = fullRoutingPath;
    this.dummyHostLPMap = dummyHostLPMap;
  }
  
  /**
   * Covers the whole routing path, from index 0 up to size exclusive.
   */
  Path handleIpToIpPath() {
    Path finalPath = new Path();
    processVelocloudPath(finalPath, 0, this.fullRoutingPath.size());
    return finalPath;
  }

  PathNode handleL2(ModelKey l2Mk) {
    // computeIfAbsent builds the dummy only on the first request for an L2 key; later calls get
    // back the same PathNode.
    return dummyHostLPMap.computeIfAbsent(l2Mk.getKey(), (e) -> {
      HostLPort hostLPort = new HostLPort();
      hostLPort.setLayer2Network(new Reference(l2Mk));
      // 801843 is the object type of the dummy host lport placed on a Velocloud L2
      hostLPort.setModelKey(
              ModelKey.create(l2Mk.getCustomerId(), ObjectType.HOST_LOGICAL_PORT_VALUE, Long.MAX_VALUE - l2Mk.getObjectId()));
      // Example: an L2 with object id 7 gets a host port with object id Long.MAX_VALUE - 7, under
      // the L2's customer id.
      Node hostLp = new Node(hostLPort.getModelKey().getKey()).setData(hostLPort);
      return new PathNode(hostLp);
    });
  }

  /**
   * True only when PathUtils recognises an IP-to-IP path and at least one entity in it is a
   * Velocloud entity.
   */
  boolean isVelocloudIpToIpPath() {
    if (!PathUtils.isIpToIpPath(this.fullRoutingPath)) {
      return false;
    }
    IEntity veloEntityInPath = PathUtils.locateUsingCondition(this.fullRoutingPath, (nic) -> VelocloudModelUtils.isVelocloudEntity(nic));
    return (veloEntityInPath != null);
  }

  @Override
  public Path nicToL2Path(NumberedNetworkInterface nic) {
    // Yields an empty path when the NIC's L2 has a virtual router NIC beside it in the route;
    // otherwise the path holds one node, the L2's dummy host port.
    Path p = new Path();
    IEntity veloL2 = PathUtils.locate(this.fullRoutingPath, nic.getLayer2Network().getModelKey());
    if (!isVirtualRouterNicSurroundingVelocloudL2(veloL2, PathUtils.getIndex(this.fullRoutingPath, nic.getLayer2Network().getModelKey()))) {
      p.addPathNode(handleL2(nic.getLayer2Network().getModelKey()));
    }
    return p;
  }

  @Override
  public Path resolveCloudNicToNic(NumberedNetworkInterface sourceNic, NumberedNetworkInterface destNic) {
    Path path = new Path();
    int sourceNicIndex = PathUtils.getIndex(this.fullRoutingPath, sourceNic.getModelKey());
    int destNicIndex = PathUtils.getIndex(this.fullRoutingPath, destNic.getModelKey());
    // stopIndex is exclusive, so the extra one keeps the destination NIC in the output; if the
    // destination comes before the source, the loop never runs and the path is empty.
    processVelocloudPath(path, sourceNicIndex, destNicIndex + 1);
    return path;
  }

  /**
   * Process Velocloud Path.
   * 
   * @param finalPath
   * @param startIndex
   * @param stopIndex exclusive
   */
  private void processVelocloudPath(Path finalPath, int startIndex, int stopIndex) {
    // A negative start or a stop past the end fails with IllegalArgumentException.
    Preconditions.checkArgument(startIndex >= 0);
    Preconditions.checkArgument(stopIndex <= this.fullRoutingPath.size());
    for (int i = startIndex; i < stopIndex; i++) {
      IEntity entity = this.fullRoutingPath.get(i);
      // True means the entity was already emitted or deliberately left out; only false copies its
      // model key through unchanged.
      boolean done = processVelocloudEntityInPath(finalPath, entity, i);
      if (done) {
        continue;
      } else {
        // add the entity as is.
          finalPath.addPathNode(PathUtils.pathNode(entity.getModelKey()));
        
      }
    }
  }

  /**
   * Returns true once it has handled the entity. Example: in srcnic, L2a, VRF, L2a, dstnic the VRF
   * is dropped because both neighbours are L2a, while with L2b on the right it is replaced by its
   * router device.
   */
  boolean processVelocloudEntityInPath(Path p, IEntity entity, int index) {
    ModelKey mk = entity.getModelKey();
    if (VelocloudModelUtils.isVelocloudL2(mk)) {
      if (isVirtualRouterNicSurroundingVelocloudL2(entity, index)) {
        return true;
      } else {
        p.addPathNode(handleL2(entity.getModelKey()));
        return true;
      }
    } else if (VelocloudModelUtils.isVelocloudVrf(mk)) {
      if (isVelocloudSegmentSurroundedBySameL2(mk)) {
        return true;
      } else {
        // The entity is cast to VeloCloudLogicalRouter, which relies on isVelocloudVrf having
        // matched its key.
        p.addPathNode(PathUtils.pathNode(((VeloCloudLogicalRouter)entity).getRouterDevice().getModelKey()));
        return true;
      }
    } else if (VelocloudModelUtils.isVelocloudEdgeNic(entity)) {
      // An edge NIC that is not between two copies of one L2 falls through to the multi-path check
      // and, if that also fails, is copied as is.
      if (isVelocloudRiSurroundedBySameL2(entity)) {
        return true;
      }
    }
    // Applies to any entity, Velocloud or not; the node is built from the entity itself rather
    // than from its key.
    if (ModelUtils.isMultiPathNode(mk)) {
      p.addPathNode(PathUtils.pathNode(entity));
      return true;
    }
    return false;
  }

  /**
   * Return true if entity is VeloCloudLogicalRouter and is surrounded by Same L2,
   * i.e. nic -> segment -> nic type path.
   * <p>
   * <b>VelocloudNic -> VelocloudVRF -> VelocloudNic</b><br>
   * Examples: srcnic -> VeloVRF_G -> VeloL2
   * srcnic -> VeloL2 -> VeloVRF_G -> VeloNic -> VeloVRF_S1
   * 
   * @param segmentVrfMk
   * @return
   */
  private boolean isVelocloudSegmentSurroundedBySameL2(ModelKey segmentVrfMk) {
    if (!VelocloudModelUtils.isVelocloudVrf(segmentVrfMk)) {
      return false;
    }
    // The position comes from looking the key up in the path, not from the loop index of the
    // caller.
    int segmentVrfIndex = PathUtils.getIndex(this.fullRoutingPath, segmentVrfMk);
    // Two neighbours are needed on each side: in a path of 6 entities only indices 2 and 3
    // qualify, and nearer the ends the result is false.
    if (segmentVrfIndex >= 2 && segmentVrfIndex < (this.fullRoutingPath.size() - 2)) {
      IEntity leftOfLeft = this.fullRoutingPath.get(segmentVrfIndex - 2);
      IEntity left = this.fullRoutingPath.get(segmentVrfIndex - 1);
      IEntity right = this.fullRoutingPath.get(segmentVrfIndex + 1);
      IEntity rightOfRight = this.fullRoutingPath.get(segmentVrfIndex + 2);
      if (VelocloudModelUtils.isVelocloudEdgeNic(left) && VelocloudModelUtils.isVelocloudL2(leftOfLeft.getModelKey())
              && VelocloudModelUtils.isVelocloudL2(right.getModelKey())) {
        // left: (nic -> segment -> nic)
        return leftOfLeft.getModelKey().getKey().equals(right.getModelKey().getKey());
      } else if (VelocloudModelUtils.isVelocloudL2(left.getModelKey()) && VelocloudModelUtils.isVelocloudEdgeNic(right)
              && VelocloudModelUtils.isVelocloudL2(rightOfRight.getModelKey())) {
        // right: (nic -> segment -> nic)
        return left.getModelKey().getKey().equals(rightOfRight.getModelKey().getKey());
      } else if (VelocloudModelUtils.isVelocloudL2(left.getModelKey()) && VelocloudModelUtils.isVelocloudL2(right.getModelKey())) {
        // left and right: (same L2)
        return left.getModelKey().getKey().equals(right.getModelKey().getKey());        
      }
    }    
    return false;
  }

  /**
   * Return true if entity is RouterInterface and the same L2 appears on both
   * sides, i.e. L2 -> RI -> VRF -> L2 type path.
   * @param routerInterface
   * @return
   */
  private boolean isVelocloudRiSurroundedBySameL2(IEntity routerInterface) {
    if (!VelocloudModelUtils.isVelocloudEdgeNic(routerInterface)) {
      return false;
    }
    int riIndex = PathUtils.getIndex(this.fullRoutingPath, routerInterface.getModelKey());
    // Needs one entity on the left and two on the right: with 5 entities only indices 1 and 2
    // qualify.
    if (riIndex < 1 || riIndex > (this.fullRoutingPath.size() - 3)) {
      return false;
    }
    IEntity left = this.fullRoutingPath.get(riIndex - 1);
    IEntity right = this.fullRoutingPath.get(riIndex + 1);
    IEntity rightOfRight = this.fullRoutingPath.get(riIndex + 2);
    if (!VelocloudModelUtils.isVelocloudL2(left.getModelKey()) || !VelocloudModelUtils.isVelocloudVrf(right.getModelKey())
            || !VelocloudModelUtils.isVelocloudL2(rightOfRight.getModelKey())) {
      return false;
    }
    // Keys are compared as strings, so the same L2 reached twice matches even when the two entity
    // objects differ.
    return left.getModelKey().getKey().equals(rightOfRight.getModelKey().getKey());
  }

  /**
   * Return true if the given Velocloud L2 has a virtual router nic next to it in the path.
   * @param velocloudL2Network
   * @param veloL2Index its index in the path
   * @return
   */
  private boolean isVirtualRouterNicSurroundingVelocloudL2(IEntity velocloudL2Network, int veloL2Index) {
    if (!VelocloudModelUtils.isVelocloudL2(velocloudL2Network.getModelKey())) {
      return false;
    }
    // Needs an entity on both sides; with 3 entities only index 1 qualifies.
    if (veloL2Index < 1 || veloL2Index >= this.fullRoutingPath.size() - 1) {
      // veloL2Index is last or first entity.
      return false;
    }
    IEntity left = this.fullRoutingPath.get(veloL2Index - 1);
    IEntity right = this.fullRoutingPath.get(veloL2Index + 1);
    // Either side is enough, and no other property of the neighbours is checked.
    return (ModelUtils.isVirtualRouterNic(left) || ModelUtils.isVirtualRouterNic(right));
  }

  @Override
  public Path lastSegmentPathToInternet(NumberedNetworkInterface nic) {
    // Velocloud paths do not support this, so callers get UnsupportedOperationException, as with
    // the other two throwing overrides.
    throw new UnsupportedOperationException();
  }

  @Override
  public Path lastSegmentPathForNoNicPairs(NumberedNetworkInterface nic) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PathNode resolveRouter(RouterInterface sourceRnic) throws Exception {
    // Uses the interface's router device key directly, with no Velocloud-specific mapping.
    return PathUtils.pathNode(sourceRnic.getRouterDevice().getModelKey());
  }

  @Override
  public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
    throw new UnsupportedOperationException();
  }

}
