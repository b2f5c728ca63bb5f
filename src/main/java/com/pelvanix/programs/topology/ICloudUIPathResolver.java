package com.pelvanix.programs.topology;

import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.graph.Path;

/**
 * public path API to calculate cloud paths
 *
 */
public interface ICloudUIPathResolver extends IUIPathResolver {
  /**
   * Resolved source to destination normal all hop to hop path
   * @param source nic which is in the clouds
   * @param destination nic which is in the clouds
   * @return full path
   */
  Path resolveCloudNicToNic( NumberedNetworkInterface source, NumberedNetworkInterface destination );

  /**
   * resolves the last segment of the path
   * where the path goes from VM to internet
   *
   * @param nic the source VM nic
   * @return cloud segment of the path
   */
  Path lastSegmentPathToInternet( NumberedNetworkInterface nic);

  /**
   * resolves the last segment of the path
   * where the path goes from VM to the cross cloud connect
   *
   * @param nic the source VM nic
   * @return cloud segment of the path
   */
  Path lastSegmentPathForNoNicPairs( NumberedNetworkInterface nic);

}
