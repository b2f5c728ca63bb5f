package com.pelvanix.network.l3.forwarding;

import com.pelvanix.model.core.routing.Route;

import java.net.InetAddress;
import java.util.List;

/**
 * Takes a parsed InetAddress and a numeric VRF id rather than strings and model objects.
 */
public interface IRoutingService {
  /**
   * Returns the best match route from the given IP address
   * 
   * @param srcIp: local endpoint of the forwarding session
   */
  List<Route> getBestMatchRoutes(InetAddress srcIp, int fromVrfId) throws Exception;

}
