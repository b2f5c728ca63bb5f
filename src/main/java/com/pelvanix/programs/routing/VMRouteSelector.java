/*
 * Chooses among a VM's IPv4 routes for a destination and decides whether a chosen route means
 * switching rather than routing. findLongestPrefixMatchRoute keeps every route whose prefix match
 * compares highest, ties included. isSwitching treats a route with no usable next hop, or whose
 * network contains the default gateway, as switching.
 */
package com.pelvanix.programs.routing;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.utils.IpAddressUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMRouteSelector {

  public static final String DEFAULT_ADDRESS       = "0.0.0.0";
  private static final Logger logger               = LoggerFactory.getLogger(VMRouteSelector.class);

  /**
   *
   * @param ipRouteEntries
   *            - routes configured on the VM
   * @param destinationIp
   *            - for performing lookup
   * @return the routes whose ipv4 prefix match for the destination is the longest
   */
  public final Set<IpRouteEntry> findLongestPrefixMatchRoute(@Nonnull final Set<IpRouteEntry> ipRouteEntries,
      @Nonnull final IpV4Address destinationIp) throws Exception {

    Preconditions.checkNotNull(ipRouteEntries, "Route entries can't be null");
    Preconditions.checkNotNull(destinationIp, "DestinationIp can't be null");

    final Set<IpRouteEntry> bestMatchRoutess = Sets.newHashSet();
    try {
      InetAddress prefix = null;
      ByteBuffer longestPrefix = ByteBuffer.wrap(InetAddress.getByName(DEFAULT_ADDRESS).getAddress());

      for (final IpRouteEntry routeEntry : ipRouteEntries) {
        prefix = routeEntry.getPrefixMatch(destinationIp);
        if (prefix != null && prefix instanceof Inet4Address) {
          logger.info("Found ipv4 prefix match [{}] for destination ip [{}] with route entry [{}]", prefix, destinationIp,
              routeEntry);
          ByteBuffer tmp = ByteBuffer.wrap(prefix.getAddress());
          // Under ByteUtils.compareByteBuffers, a higher match replaces the whole result set and
          // an equal one is added to it. Non-IPv4 matches and null matches are only logged and
          // skipped.
          int result = ByteUtils.compareByteBuffers(tmp, longestPrefix);
          if (result > 0) {
            longestPrefix = tmp;
            bestMatchRoutess.clear();
            bestMatchRoutess.add(routeEntry);
          } else if (result == 0){
             bestMatchRoutess.add(routeEntry);
          }
        } else {
          logger.info("Unable to find ipv4 prefix match for destination ip [{}] with route entry [{}]", destinationIp,
              routeEntry);
        }
      }
    } catch (UnknownHostException e) {
      logger.error(String.format("Error in getting longest prefix match for destination IP [%s] Error [%s]",
          destinationIp.getIpAddress(), e.getMessage()), e);
    }
    return bestMatchRoutess;
  }

  public final boolean isSwitching(String defaultGateway, IpRouteEntry nexthopRoute) {
    if (nexthopRoute == null) {
      return false;
    }
    String nexthop = nexthopRoute.getNextHop();
    if (NullOrEmpty.isTrue(nexthop) || DEFAULT_ADDRESS.equals(nexthop) ||  "null".equals(nexthop.trim())) {
      return true;
    } else if (NullOrEmpty.isFalse(defaultGateway) && !DEFAULT_ADDRESS.equals(nexthopRoute.getNetwork())) {
      IpAddress ipAddressObj = IpAddress.create(nexthopRoute.getNetwork(), nexthopRoute.getPrefixLength());
      if (IpAddressUtils.isInRange(defaultGateway, ipAddressObj)) {
          logger.info("Default gateway {} is in the same network as the chosen route's network: {}",
              defaultGateway, nexthopRoute);
          return true;
      }
    }
    return false;
  }


}
