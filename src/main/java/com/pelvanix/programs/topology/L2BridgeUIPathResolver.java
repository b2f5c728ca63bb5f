package com.pelvanix.programs.topology;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only nicToL2Path does work here. The other two resolver methods return null.
 */
public class L2BridgeUIPathResolver implements IUIPathResolver {
  final Logger logger = LoggerFactory.getLogger(getClass());
  final IReadSession session;


  L2BridgeUIPathResolver(IReadSession session) {

    this.session = session;
  }


  @Override
  public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
    return null;
  }


  /**
   * Given a NumberedNetworkInterface  find layer2Network property
   * make that property as canonical
   * find its associated L2Bridge
   * Bridge should be HardwareVTEPL2Bridge and if found populate
   *
   * @param sourceNic
   * @return Path (Bridge, HardwareVTEP) else nothing (VLAN or problem in traversals)
   */
  @Override
  public Path nicToL2Path(NumberedNetworkInterface sourceNic ) {
    // The path stays empty when the nic has no layer2 network. It also stays empty when the
    // network is not VIRTUAL_WIRE backed, has no bridges, or its first bridge fails the type
    // check.
    Path path = new Path();
    String errorMsg = null;
    try {
      if (sourceNic.getLayer2Network() != null) {
        // Reloaded as canonical so the backing type and bridge list are available.
        Layer2Network layer2Network = (Layer2Network) this.session.get(sourceNic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        // only add bridges if Layer2 network backing type is VXLAN
        // add bridge to the hardwarevtep always
        if ((layer2Network != null) && (layer2Network.getBackingNetworkType() == ILayer2Network.BackingNetworkType.VIRTUAL_WIRE)
                && NullOrEmpty.isFalse(layer2Network.getL2Bridges())) {
      // get the L2Bridge, it is either a L2BridgeNetPair (VLAN case) or HardwareVTEPL2Bridge
      Reference l2BridgeRef = (Reference) layer2Network.getL2Bridges().iterator().next();
      // TODO  : get rid of hardcoded values, used to detemine it is a HardwareVTEP
      if (l2BridgeRef.getModelKey().getObjectType() == ObjectType.HARDWARE_VTEP_L2_BRIDGE_VALUE) {
        // Only the first bridge reference of the network is examined.
        HardwareVTEPL2Bridge l2Bridge = (HardwareVTEPL2Bridge) this.session.get(l2BridgeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        // A bridge of this type without a linked hardware VTEP is an error, not an empty path.
        if (l2Bridge.getHardwareVTEP()==null) {
          // Even though it is a HardvareVTEP Bridge, it doesn't have a linked hardwarevtep
           errorMsg = ErrorCodes.getPathErrorMsg(String.format("Unable to fetch hardware vtep bridge for %s",l2BridgeRef.getName()));
           logger.error(errorMsg);
           throw new PathComputationException(5000, errorMsg);
        }
        // Order is bridge first, then its hardware VTEP.
        path.addPathNode(PathUtils.pathNode(l2BridgeRef.getModelKey()));
        path.addPathNode(PathUtils.pathNode(l2Bridge.getHardwareVTEP().getModelKey()));
        } else {
          // is not a HardwareVTEP
          logger.info("L2Bridge not HardwareVTEPL2Bridge {}", l2BridgeRef.getModelKey());
        }
      } //backing network type doesn't match
      else {
        logger.debug("L2Bridges not found for layer2Network {} or it may be VLAN", sourceNic.getLayer2Network().getModelKey());

      }
    } else {
      logger.info("layer2Network not ser for nic {}", sourceNic.getModelKey());

    }
  } catch (Exception ex)

  {
        // Every failure is rethrown as PathComputationException 5000. A message already set before
        // the throw is kept, so the specific VTEP message is not replaced by the generic one.
        if (null == errorMsg) {
          errorMsg = ErrorCodes.getPathErrorMsg(String.format("Unable to fetch bridge for %s", sourceNic.getName()));
          logger.error(errorMsg);
        }
        throw new PathComputationException(5000, errorMsg);
  }

    return path;
  }

  @Override
  public PathNode resolveRouter( RouterInterface sourceRnic ) throws Exception {
    return null;
  }

}
