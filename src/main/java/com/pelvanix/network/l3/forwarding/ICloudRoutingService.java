package com.pelvanix.network.l3.forwarding;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IRoutingFunction;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface ICloudRoutingService {
  /**
   * Returns the next Hop for the forwarding session
   * 
   * @param srcIp                local endpoint of the forwarding session
   * @param srcRoutingFunction   local routing table of the endpoint
   * @param destIp               destination endpoint of the forwarding session
   * @param destModelKey         ModelKey of the destination endpoint of the
   *                             forwarding session
   * @return NextHopInfo which contains NextHop Reference and routes corresponding
   *         to destIp
   */
  NextHopInfo getNextHop(String srcIp, IRoutingFunction srcRoutingFunction, String destIp, ModelKey destModelKey)
      throws Exception;

  /**
   * Getters return read-only views over the live sets, so later setter calls show through views
   * already handed out.
   */
  class NextHopInfo {
    private Set<Reference> nextHops = new HashSet<>();
    private Set<Route> bestMatchRoutes = new HashSet<>();

    NextHopInfo() {
    }

    /**
     * Keeps the caller's set itself rather than a copy, so setNextHops later clears and refills
     * that same set.
     */
    NextHopInfo(Set<Reference> nextHops) {
      this.nextHops = nextHops;
    }

    public Set<Reference> getNextHops() {
      return Collections.unmodifiableSet(nextHops);
    }

    /**
     * Copies the contents; a null or empty argument leaves nextHops empty rather than null.
     */
    public void setNextHops(Set<Reference> nextHops) {
      this.nextHops.clear();
      if (NullOrEmpty.isFalse(nextHops)) {
        this.nextHops.addAll(nextHops);
      }
    }

    public Set<Route> getBestMatchRoutes() {
      return Collections.unmodifiableSet(bestMatchRoutes);
    }

    void setBestMatchRoutes(Set<Route> bestMatchRoutes) {
      this.bestMatchRoutes.clear();
      if (NullOrEmpty.isFalse(bestMatchRoutes)) {
        this.bestMatchRoutes.addAll(bestMatchRoutes);
      }
    }
  }
}
