package com.pelvanix.programs.topology;

import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;

/**
 * public path API.
 * implementations should add their code in the relevant methods.
 * for tables that have been computed the resolver may return the table as the path value
 * also see UIPathResolverFactory.
 * The use of this is so we can easily switch between different path resolvers
 *
 */
public interface IUIPathResolver {
  /**
   * Find the bridge in the l2bridge-net-pair of the nic's layer2Network properties which is of type HardwareVTEPL2Bridge.
   * This bridge is connected to the real TOR. Construct a path.
   *
   * @param nic
   * @return path
   */
  Path nicToL2Path( NumberedNetworkInterface nic );

  /**
   * Given the RouterInterface node, return the PathNode for the router.
   *
   * @throws Exception
   */

  PathNode resolveRouter( RouterInterface sourceRnic ) throws Exception;

  /**
   * resolve the path till the first AWS VPG
   *
   * @param nic
   * @return path
   */
  Path resolvePathTillL3VpnEndpoint( NumberedNetworkInterface nic );
}
